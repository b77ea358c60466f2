package com.ibm.jvm.ras.findroots.explorer;

/**
 * Holds no state; ExplorerChildTreeModel only keeps a reference to it.
 */
public class Graph {
}
