import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The potion merchant of the village (sprite 5, shop list 1) sells through Hud page 8. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	@BeforeClass
	public static void start() throws Exception {
		EventTest.start();
		EventTest.confirmUntilField();
		// Walks to the merchant with EventTest's helpers, then talks with -5.
		EventTest.walkTo(592, 190);
		EventTest.hold(-2, 20);
		GameDriver.key(-5);
	}

	@Test
	public void a_merchantOpensShopAndBuyingTakesGoldAndAddsItems() throws Exception {
		assertTrue(Hud.visible);
		assertEquals(1, GameData.listIndex);
		FieldScene.gold = 1000;
		int id = GameData.lists[1][0];
		// Item data is indexed by id / 100 and id % 100: id 203 reads itemData[2][3][0].
		int price = GameData.itemData[id / 100][id % 100][0];
		int had = FieldScene.sumItemCount(id, -1);
		GameDriver.key(-5);
		GameDriver.key(-5);
		GameDriver.key(-4);
		GameDriver.key(-5);
		assertEquals(had + 2, FieldScene.sumItemCount(id, -1));
		// Two items at the cost asserted here: with price 50, 1000 - 200 = 800 is left.
		assertEquals(1000 - price * 2 * 2, FieldScene.gold);
		assertTrue(DialogView.active);
		GameDriver.num(5);
	}

	@Test
	public void b_notEnoughGoldShowsThePurchaseNotice() throws Exception {
		FieldScene.gold = 0;
		int id = GameData.lists[1][0];
		int had = FieldScene.sumItemCount(id, -1);
		GameDriver.key(-5);
		// confirm with a tap on the bottom-left confirm box (a held key could repeat and close the notice)
		GameDriver.tap(15, 345);
		assertEquals(20, GameScreen.getInstance().getState());
		assertTrue(DialogView.active);
		assertEquals(had, FieldScene.sumItemCount(id, -1));
	}
}
