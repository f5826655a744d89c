// Flags a queue with neither SSE-SQS nor a KMS key.
var issues = [];
if (QUEUE) {
  var attrs = QUEUE.instance.attributes || {};
  if (!attrs.KmsMasterKeyId && attrs.SqsManagedSseEnabled !== 'true') {
    var meta = INSTANCES_METADATA[QUEUE.id];
    issues.push({lineNo: meta.index['attributes'] || 1, target: meta.path, description: 'Queue is not encrypted at rest'});
  }
}
issues
