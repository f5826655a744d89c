package com.obmevan.analyzer.core.parser

/**
 * 静态扫描规则接口
 * <p>
 * 定义静态分析规则的标准接口。
 * </p>
 */
interface ASTRule {

    /**
     * 对给定节点进行静态分析
     *
     * @param node 待分析的节点
     * @return 分析结果列表
     */
    List<Map> analyze(Map node)
}
