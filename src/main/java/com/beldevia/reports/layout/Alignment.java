package com.beldevia.reports.layout;

/**
 * Ways to align text horizontally within a block.
 *
 * <ul/>
 * <li/><code>LEFT</code> - left edges are lined up
 * <li/><code>CENTER</code> - centers are lined up
 * <li/><code>RIGHT</code> - right edges are lined up
 * <li/><code>JUSTIFY</code> - line are scaled to fit both left and right edges
 */
public enum Alignment { LEFT, CENTER, RIGHT, JUSTIFY }
