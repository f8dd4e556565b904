package com.beldevia.reports.layout;

import java.awt.font.FontRenderContext;

/**
 * A component or other element which needs a FontRenderContext.
 */
public interface FontComponent {
    /**
     * Called with the printing Graphics' context before the target width is set and before layout,
     * so text is measured as it will be drawn.
     */
    void setFontRenderContext(FontRenderContext frc);
}
