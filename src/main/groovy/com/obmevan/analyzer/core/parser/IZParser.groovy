package com.obmevan.analyzer.core.parser

/**
 * A configuration parser that loads a project's files into the analysis.
 */
interface IZParser {
    def parse()
}
