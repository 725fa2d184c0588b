/**
 * 字节监听器
 */
public interface ByteListener {
	/**
	 * 触发事件
	 */
	void onByte(byte wrote);
}
