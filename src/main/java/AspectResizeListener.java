/**
 * Keeps a frame's content area at the scene's aspect ratio. On each resize it measures the area
 * inside the insets, scales the scene size by the width or height ratio, caps the result at the
 * scene size, and resizes the workspace and frame to match. The previous content size, kept in
 * lastSize, decides which ratio applies.
 */
final class AspectResizeListener implements java.awt.event.ComponentListener {
	private final javax.swing.JFrame frame;
	private final SceneView workspace;
	/**
	 * Starts at 1 by 1, so the first resize counts as growth on both axes and uses the smaller
	 * ratio.
	 */
	private java.awt.Dimension lastSize = new java.awt.Dimension(1, 1);

	AspectResizeListener(javax.swing.JFrame frame, SceneView workspace) { this.frame = frame; this.workspace = workspace; }

	protected boolean exceedsScreen(java.awt.Dimension proposed) {
		java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		if (proposed.width > screen.width || proposed.height > screen.height) return true;
		return false;
	}

	protected boolean exceedsWorkspace(java.awt.Dimension proposed) {
		if (proposed.width > workspace.getSceneWidth() || proposed.height > workspace.getSceneHeight()) return true;
		return false;
	}

	private final java.awt.Dimension scaleDimension(java.awt.Dimension old, double dw, double dh, boolean smaller) {
		double scale;
		if (smaller) scale = (dw < dh ? dw : dh);
		else scale = (dw > dh ? dw : dh);
		java.awt.Dimension newDim = new java.awt.Dimension();
		newDim.width = (int)Math.round(scale * old.width);
		newDim.height = (int)Math.round(scale * old.height);
		return newDim;
	}

	@Override
	public void componentResized(java.awt.event.ComponentEvent e) {
		java.awt.Dimension dim = frame.getSize();
		java.awt.Insets insets = frame.getInsets();
		dim.height -= insets.top;
		dim.height -= insets.bottom;
		dim.width -= insets.left;
		dim.width -= insets.right;
		java.awt.Dimension oldDim = lastSize;
		lastSize = new java.awt.Dimension(dim);
		// lastSize is already recorded, so the next event measures its change from this collapsed
		// size.
		if (dim.height <= 0 || dim.width <= 0) return;
		double dw = (double)dim.width / (double)workspace.getSceneWidth();
		double dh = (double)dim.height / (double)workspace.getSceneHeight();
		int deltaW = dim.width - oldDim.width;
		int deltaH = dim.height - oldDim.height;
		// Use the smaller scale unless the frame grew along one axis only
		boolean smaller = (deltaW != 0 || deltaH <= 0) &&
					(deltaW <= 0 || deltaH != 0);
		// Example: scene 400x300 and content shrunk to 300x200 give dw 0.75 and dh 0.667. The
		// smaller ratio yields 267x200, so the frame loses 33 pixels of width.
		java.awt.Dimension newDim = scaleDimension(workspace.getSceneSize(), dw, dh, smaller);
		// If the larger ratio would exceed the full screen size, the smaller ratio is used
		// instead.
		if (!smaller && exceedsScreen(newDim)) newDim = scaleDimension(workspace.getSceneSize(), dw, dh, true);
		if (exceedsWorkspace(newDim)) newDim = (java.awt.Dimension)workspace.getSceneSize().clone();
		int dfw = dim.width - newDim.width;
		int dfh = dim.height - newDim.height;
		// The one-pixel tolerance keeps rounding from starting another resize, since setSize fires
		// this listener again.
		if (dfw > 1 || dfh > 1 || dfw < -1 || dfh < -1) {
			java.awt.Dimension frameDim = frame.getSize();
			frameDim.width -= dfw;
			frameDim.height -= dfh;
			workspace.setSize(newDim);
			frame.setSize(frameDim);
		}
	}

	@Override
	public void componentHidden(java.awt.event.ComponentEvent e) {}

	@Override
	public void componentMoved(java.awt.event.ComponentEvent e) {}

	@Override
	public void componentShown(java.awt.event.ComponentEvent e) {}
}
