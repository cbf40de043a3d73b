/*
 * Wraps a fixed array for WheelView, which reads its length and each item's toString text.
 */
package cn.o.bus.wheelview;

/**
 * 滚轮的数组数据源
 */
public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public String getItem(int index) {
		return items[index].toString();
	}
}
