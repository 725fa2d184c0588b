/**
 * 移动角色
 */
public final class WalkActor extends Sprite  implements Actionable{
	public final void onDataLoaded(short[] data) {
	}

	/**
	 * Advances the inherited animation once for every tick call.
	 */
	public final void tickAnimation() {
		updateAnimation();
	}
}
