// Flags a queue whose resource policy lets anyone in, with no restricting condition.
if (!QUEUE) return []
def policy = QUEUE.instance.attributes?.policyParsed
def meta = INSTANCES_METADATA[QUEUE.id]
IAM.statements(policy).findAll { IAM.isPublicStatement(it) }.collect {
    [path: meta.path, line: com.obmevan.analyzer.core.evaluate.JsonPathLocator.resolveLine(meta.index, 'attributes.Policy'),
     description: 'Queue policy allows any principal']
}
