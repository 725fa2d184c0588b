/**
 * Contract for objects that can be paused and later resumed.
 */
public interface Pausable
{

    /**
     * 暂停
     */
    void pause();

    /**
     * 恢复
     */
    void resume();
}
