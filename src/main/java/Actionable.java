/**
 * 可执行对象标记接口; declares no methods.
 */
public interface Actionable {
}
