/**
 * Timing of the battle skill effects. The effect sprite of a caster plays the action in skill
 * column 6 (the finisher, id 84, plays action 0); the skill takes effect once that action has
 * left its first step, or has ended if it has only one.
 */
public final class SkillEffects {

	private SkillEffects() {
	}

	/**
	 * True while the sprite shows the effect of skill id at or past its hit step, so the caller
	 * applies the skill on this frame (a guard flag keeps it from applying twice).
	 */
	public static boolean start(Sprite sprite, int id) {
		if (sprite == null || !sprite.isVisible() || sprite.animator.data == null) {
			return false;
		}
		// Id 84 uses action 0 without reading its skills row.
		int action = id == 84 ? 0 : GameData.skills[id][6];
		if (sprite.animator.getFrame() != action) {
			return false;
		}
		// isDone covers one-step actions, which never reach step 1.
		return sprite.animator.getStep() >= 1 || sprite.animator.isDone();
	}
}
