package com.beldevia.reports.layout;

/**
 * Containers pass the width on to their Reflowable children, as ReflowableBox, ReportPage and
 * CopyableTable do. In AbstractReflowable a negative width means no target. PrintReflowable sets
 * the size and font context, then calls setTargetWidth, then validate.
 */
public interface Reflowable {
    /**
     * For components whose layout depends on width, the Reflowable interface allows setTargetWidth to be used to propagate
     * layout width specifications to be correctly propagated through nested components.
     *
     * The basic content flow is:
     *
     * <ol>
     *  <li/>Width is set on component (setSize or setBounds) or set in parent
     *  <li/>Parent chain is scanned for Reflowable components, and appropriate setTargetWidth set as appropriate
     *  <li/>modules that implement Reflowable adjust contents according to newly set width
     *  <li/>Report generator calls component.validate(),returning preferred size information, including preferred height.
     *      validation should be recursive on normal containers.
     *  <li/>if height is smaller than total block height, the component not dealt with previously is set to preferred size
     *      and the process begins again from step 2.
     *  <li/>Report generator calls component.paint(Graphics g) to render the report component.
     * </ol>
     *
     * Reflowable differs from standard Swing layout in several ways: forcing components to use their preferred
     * heights to communicate layout to the print system, forcing a correct width to the layout algorithms, and attempting
     * to preserve layout hierarchy so that internal components can adjust their alignment as appropriate.
     *
     * This last item is especially useful when un-balanced columns are produced because of word-wrap: the longest column
     * can be left-aligned with even columns right-aligned (or centered) to match it.
     */
    public void setTargetWidth(int width);
}
