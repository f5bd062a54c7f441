package dev.dravitix.celestialskilltree.client.screen;

/**
 * Pan/zoom state and its projections. Pure math, no input handling.
 *
 * The viewport is a rectangle in GUI-pixel space; tree points project onto it by one
 * uniform zoom around the tree-space center.
 */
public final class Camera {
    /** Lowest zoom that {@link #fit} will choose. */
    public static final double FIT_MIN_ZOOM = 0.03;

    /** Tree-space point shown at the viewport center. */
    double cx;
    double cy;
    /** Screen pixels per tree unit. */
    double zoom = 1.0;

    /** Viewport rectangle in screen space. */
    double vx0;
    double vy0;
    double vx1;
    double vy1;

    public void setViewport(double x0, double y0, double x1, double y1) {
        vx0 = x0;
        vy0 = y0;
        vx1 = x1;
        vy1 = y1;
    }

    public double zoomValue() {
        return zoom;
    }

    public double centerX() {
        return cx;
    }

    public double centerY() {
        return cy;
    }

    public double left() {
        return vx0;
    }

    public double right() {
        return vx1;
    }

    public double top() {
        return vy0;
    }

    public double bottom() {
        return vy1;
    }

    /** Viewport center on screen — where {@link #centerX}/{@link #centerY} project to. */
    public double vcx() {
        return (vx0 + vx1) / 2;
    }

    public double vcy() {
        return (vy0 + vy1) / 2;
    }

    public double toScreenX(double tx) {
        // Example: cx = 100, zoom = 2, vcx = 200: tree x 110 lands at screen x 220. toTreeX
        // inverts this exactly.
        return vcx() + (tx - cx) * zoom;
    }

    public double toScreenY(double ty) {
        return vcy() + (ty - cy) * zoom;
    }

    public double toTreeX(double sx) {
        // zoom must stay non-zero. fit keeps it at or above FIT_MIN_ZOOM, and zoomAt keeps it at
        // or above its min.
        return cx + (sx - vcx()) / zoom;
    }

    public double toTreeY(double sy) {
        return cy + (sy - vcy()) / zoom;
    }

    /** True when the screen point lies inside the viewport rectangle. */
    public boolean inViewport(double sx, double sy) {
        return sx >= vx0 && sx <= vx1 && sy >= vy0 && sy <= vy1;
    }

    /** Multiplies the zoom by {@code factor}, clamped to [min, max], keeping the screen point fixed. */
    public void zoomAt(double sx, double sy, double factor, double min, double max) {
        // The tree point under the cursor is read before the zoom changes. The centre is then
        // solved so that point projects back to sx.
        double tx = toTreeX(sx);
        double ty = toTreeY(sy);
        zoom = Math.max(min, Math.min(max, zoom * factor));
        cx = tx - (sx - vcx()) / zoom;
        cy = ty - (sy - vcy()) / zoom;
    }

    /** Pans by a screen-space drag delta. */
    public void pan(double dxScreen, double dyScreen) {
        // Dividing by zoom moves content exactly as many pixels as dragged. Dragging right moves
        // the centre left.
        cx -= dxScreen / zoom;
        cy -= dyScreen / zoom;
    }

    public void centerOn(double tx, double ty) {
        cx = tx;
        cy = ty;
    }

    /**
     * Frames a tree-space bounding box with a margin, choosing the zoom at which the whole
     * box fits on both axes, but never below {@link #FIT_MIN_ZOOM}.
     */
    public void fit(double minX, double minY, double maxX, double maxY, double margin) {
        // The floor of 1 avoids dividing by zero for a single-point box with no margin.
        double w = Math.max(1, maxX - minX + margin * 2);
        double h = Math.max(1, maxY - minY + margin * 2);
        // The smaller ratio wins so both axes fit. A 400x200 viewport and an 800x100 box give
        // min(0.5, 2) = 0.5.
        zoom = Math.max(FIT_MIN_ZOOM, Math.min((vx1 - vx0) / w, (vy1 - vy0) / h));
        cx = (minX + maxX) / 2;
        cy = (minY + maxY) / 2;
    }
}
