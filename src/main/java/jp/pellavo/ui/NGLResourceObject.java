package jp.pellavo.ui;

/**
 * A resource that holds memory until it is recycled.
 */
public abstract class NGLResourceObject {

	public void recycle() {
	}
}
