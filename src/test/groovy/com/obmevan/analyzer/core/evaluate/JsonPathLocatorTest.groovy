package com.obmevan.analyzer.core.evaluate

import groovy.json.JsonSlurper
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals

class JsonPathLocatorTest {

    @Test
    void resolvesNestedPathsToTheirLines() {
        def text = '''{
  "name": "queue",
  "attributes": {
    "Policy": "{}",
    "tags": [
      {"key": "a"},
      {
        "key": "b"
      }
    ]
  }
}'''
        def index = JsonPathLocator.index(new JsonSlurper().parseText(text), text.readLines())

        assertEquals(2, JsonPathLocator.resolveLine(index, 'name'))
        assertEquals(4, JsonPathLocator.resolveLine(index, 'attributes.Policy'))
        assertEquals(8, JsonPathLocator.resolveLine(index, 'attributes.tags[1].key'))
        assertEquals(3, JsonPathLocator.resolveLine(index, 'attributes.missing'))
        assertEquals(1, JsonPathLocator.resolveLine(index, 'unknown'))
    }

    @Test
    void indexesYamlDocuments() {
        def text = 'Resources:\n  Bucket:\n    Type: AWS::S3::Bucket\n'

        def index = JsonPathLocator.index(null, text.readLines())

        assertEquals(3, JsonPathLocator.resolveLine(index, 'Resources.Bucket.Type'))
    }
}
