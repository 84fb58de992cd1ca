/*
 * Drives the Soccer MIDlet inside a headless MicroEmulator started fresh before each test,
 * steering it only by injected key events and by private fields read and written through
 * reflection. Keys go through the current MIDlet's display access, and every check polls a field
 * until it equals an expected boxed value or a deadline passes. The helpers stack: title waits for
 * the title screen, menu presses past it, and play also walks through team select and the
 * countdown into a match. Tests often overwrite fields such as the clock or a score to force an
 * ending quickly.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator headless, as the host does, and presses the handset's keys.
 * The MIDlet is loaded by the emulator's own class loader, so its fields are read by reflection.
 * Keys and ticks run on other threads, so each step waits for the state it must reach.
 */
public class SoccerTest {

	/**
	 * Negative codes are the handset's direction and select keys as passed to keyPressed. Other
	 * keys appear below as bare numeric codes.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, STAR = 42;

	/**
	 * The running MIDlet. It is typed as Object because only reflection reaches its members.
	 */
	Object game;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] { "--device", "handset/device.xml", "Soccer" });
		game = MIDletBridge.getCurrentMIDlet();
		// Fails setup if the current MIDlet is not the Soccer class.
		assertEquals("Soccer", game.getClass().getName());
	}

	Field field(String name) throws Exception {
		// getDeclaredField finds only fields declared on the class itself, not inherited ones.
		// setAccessible opens private fields, and the lookup is repeated on every call.
		Field f = game.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field(name).get(game);
	}

	int num(String name) throws Exception {
		// Unboxes any Number, so byte, short and int fields all read as int. A non-numeric field
		// throws ClassCastException.
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		// Field.set unboxes and widens but never narrows, so an autoboxed Integer works only on an
		// int or wider field, never on a byte field.
		field(name).set(game, value);
	}

	void hold(int key) {
		// Key events take the same path as the emulator's own handset input.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	void press(int key) {
		// Press and release are sent back to back, so game code must react to the press event
		// itself. holdUntil keeps a key down across ticks instead.
		hold(key);
		release(key);
	}

	void await(String name, Object value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls with equals, so the boxed type must match: an Integer 0 never equals a Byte 0,
		// which is why byte fields are awaited with a cast.
		while (!value.equals(get(name))) {
			// fail throws, which is what ends the loop on timeout.
			if (System.currentTimeMillis() > end)
				fail(name + " stayed " + get(name) + ", expected " + value);
			Thread.sleep(5);
		}
	}

	// Presses a key and waits until a field shows the value the key leads to.
	void press(int key, String name, Object value) throws Exception {
		press(key);
		await(name, value, 1000);
	}

	// Holds a key over ticks, as a player does, until a field shows a value.
	void holdUntil(int key, String name, Object value) throws Exception {
		hold(key);
		await(name, value, 5000);
		release(key);
	}

	int playerState() throws Exception {
		// Under JSR-135, STARTED means playing, and a stopped player falls back to PREFETCHED.
		return ((Player) get("bgmPlayer")).getState();
	}

	// The title is up once its track has started.
	void title() throws Exception {
		// The splash and sprite loading may take up to 8 seconds before scene 2.
		await("scene", 2, 8000);
		await("currentTrack", (byte) 0, 1000);
	}

	void menu() throws Exception {
		title();
		press(SELECT, "scene", 13);
	}

	void play() throws Exception {
		menu();
		newMatch();
	}

	// New on the first team, through the "Vs." and the countdown.
	void newMatch() throws Exception {
		press(SELECT, "scene", 3);
		press(SELECT, "scene", 4);
		// The 8-second wait covers the whole countdown in scene 5.
		await("scene", 6, 8000);
	}

	// A ball at rest at x.
	void placeBall(int x) throws Exception {
		set("ballState", 0);
		set("ballY", 87);
		set("ballX", x);
	}

	@Test
	public void startShowsSplashLoadsSpritesAndPlaysTitleTrack() throws Exception {
		await("scene", 1, 2000);
		assertNotNull(get("logoImage"));
		title();
		// Twenty loads are expected, and every entry of sprites must be filled by the time the
		// title shows.
		assertEquals(20, num("loadedCount"));
		for (Object sprite : (Object[]) get("sprites"))
			assertNotNull(sprite);
		assertNotNull(get("titleImage"));
		assertEquals(Player.STARTED, playerState());
	}

	@Test
	public void keyOnTitleStopsMusicAndOpensMenu() throws Exception {
		title();
		press(SELECT, "scene", 13);
		// Stopping the title music leaves the player PREFETCHED, not closed.
		assertEquals(Player.PREFETCHED, playerState());
	}

	@Test
	public void menuSkipsResumeAndWraps() throws Exception {
		menu();
		// With no match in progress, DOWN from 0 skips entry 1 and lands on 2. The unawaited
		// presses are checked by the value the next awaited press must reach: 2, 3, 4, 5, then a
		// wrap to 0.
		press(DOWN, "menuIndex", 2);
		press(DOWN);
		press(DOWN);
		press(DOWN, "menuIndex", 5);
		press(DOWN, "menuIndex", 0);
		press(UP, "menuIndex", 5);
		press(UP);
		press(UP);
		press(UP, "menuIndex", 2);
		// Going up, entry 1 is skipped again, from 2 straight to 0.
		press(UP, "menuIndex", 0);
	}

	@Test
	public void soundOffStartsNoTrackAndStarTurnsItOn() throws Exception {
		menu();
		press(DOWN, "menuIndex", 2);
		press(SELECT, "soundOn", false);
		press(UP, "menuIndex", 0);
		newMatch();
		// With sound off, the track stays 0 in a match, whereas the team-select test sees 5 and
		// then 1.
		assertEquals((byte) 0, get("currentTrack"));
		press(STAR, "soundOn", true);
	}

	@Test
	public void helpScrollsToItsLastLineAndBack() throws Exception {
		menu();
		press(DOWN);
		press(DOWN, "menuIndex", 3);
		press(SELECT, "scene", 14);
		int lines = ((Object[]) get("helpLines")).length;
		int scroll = 0;
		do
			press(DOWN, "helpScroll", ++scroll);
		while (((Boolean) get("hasMoreHelp")).booleanValue());
		assertTrue(scroll < lines - 1);
		// This extra DOWN must not move the scroll, which the UP to scroll - 1 then proves.
		press(DOWN);
		press(UP, "helpScroll", scroll - 1);
		// From scroll - 1 back to 0: with scroll 5, the loop presses UP 4 times (at 4, 3, 2, 1).
		while (scroll-- > 1)
			press(UP);
		await("helpScroll", 0, 1000);
		// An UP at 0 must leave helpScroll at 0, as the check after leaving confirms.
		press(UP);
		press(48, "scene", 13);
		assertEquals(0, num("helpScroll"));
	}

	@Test
	public void aboutReturnsOnSelect() throws Exception {
		menu();
		press(UP);
		press(UP, "menuIndex", 4);
		press(SELECT, "scene", 15);
		press(SELECT, "scene", 13);
	}

	@Test
	public void teamSelectMovesWithinTheGridAndStartsAgainstAnotherTeam() throws Exception {
		menu();
		press(SELECT, "scene", 3);
		press(UP);
		press(LEFT);
		press(DOWN, "selectedTeam", 2);
		press(RIGHT);
		// Unawaited presses here are checked by the team the following awaited press must show.
		press(RIGHT, "selectedTeam", 6);
		press(DOWN);
		press(DOWN);
		press(DOWN, "selectedTeam", 8);
		press(LEFT, "selectedTeam", 4);
		press(48, "scene", 13);
		press(SELECT, "scene", 3);
		press(DOWN);
		press(DOWN, "selectedTeam", 3);
		press(SELECT, "scene", 4);
		int rival = num("opponentTeam");
		// The rival is one of teams 1 to 8, never the one chosen.
		assertTrue(rival >= 1 && rival <= 8 && rival != 3);
		await("currentTrack", (byte) 5, 1000);
		// The countdown shows 3, 2, 1, 0 in scene 5, each within 1.5 seconds, before play starts
		// with track 1.
		for (int count = 3; count >= 0; count--) {
			await("scene", 5, 3000);
			await("countdown", count, 1500);
		}
		await("scene", 6, 1500);
		await("currentTrack", (byte) 1, 1000);
		// New, left from a stage 2 rematch, starts the tournament over: stage 1, no sudden
		// death, every team free but ours and the new rival.
		set("myScore", 1);
		set("times", 3);
		// Leading with the clock nearly out wins (scene 10), then the next stage's match begins.
		await("scene", 10, 2000);
		await("scene", 6, 12000);
		set("times", 3);
		// That match ends level, so it goes to scene 12, the rematch, then play again.
		await("scene", 12, 2000);
		await("scene", 6, 12000);
		press(48, "scene", 13);
		press(SELECT, "scene", 3);
		press(SELECT, "scene", 4);
		assertEquals(1, num("stage"));
		assertFalse(((Boolean) get("autoNewGame")).booleanValue());
		int free = 0;
		for (boolean available : (boolean[]) get("teamAvailable"))
			if (available)
				free++;
		// Eight teams less ours and the rival leaves 6.
		assertEquals(6, free);
	}

	// Holds a key until ownX has moved from where it was in the given direction.
	void walk(int key, int direction) throws Exception {
		int from = num("ownX");
		long end = System.currentTimeMillis() + 5000;
		hold(key);
		// The product stays non-positive until ownX moves the right way: from 40 to 43 with
		// direction 1 gives 3, and from 40 to 38 with direction -1 gives 2.
		while ((num("ownX") - from) * direction <= 0) {
			assertTrue("ownX stayed " + from, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		release(key);
	}

	@Test
	public void playerWalksJumpsAndKicksAndTheRivalMoves() throws Exception {
		play();
		walk(RIGHT, 1);
		walk(52, 1);
		walk(LEFT, -1);
		walk(51, -1);
		// UP reaches state 3, key 49 held with 54 reaches 5, and DOWN reaches 4.
		holdUntil(UP, "ownState", 3);
		hold(49);
		holdUntil(54, "ownState", 5);
		release(49);
		holdUntil(DOWN, "ownState", 4);
		// A kick while walking chips the ball high, to 51 at its peak.
		await("ownState", 0, 5000);
		// The ball rests 12 px ahead of the player, and holding RIGHT with 53 gives state 7.
		placeBall(num("ownX") + 12);
		hold(RIGHT);
		holdUntil(53, "ownState", 7);
		release(RIGHT);
		long end = System.currentTimeMillis() + 2000;
		// Smaller y is higher, so passing below 60 shows the chip rising.
		while (num("ballY") > 60) {
			assertTrue("the ball stayed low", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		// The rival must have left x 94 during all this.
		assertFalse(num("rivalX") == 94);
	}

	// Keeps a player 10 px in front of the other until a health value falls to what is expected.
	void landKick(String placed, String target, String health, int left) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (num(health) != left) {
			assertTrue(health + " stayed " + num(health), System.currentTimeMillis() < end);
			set(placed, num(target) + ("rivalX".equals(placed) ? 10 : -10));
			Thread.sleep(30);
		}
	}

	@Test
	public void ourKickTakesTheRivalsLastPointAndWins() throws Exception {
		play();
		set("rivalHealth", 1);
		hold(DOWN);
		landKick("rivalX", "ownX", "rivalHealth", 0);
		release(DOWN);
		assertEquals(6, num("rivalState"));
		// The last point leaves the rival in state 6 with speed 4.
		assertEquals(4, num("rivalVx"));
		await("scene", 10, 3000);
		await("currentTrack", (byte) 3, 1000);
	}

	@Test
	public void rivalsKickTakesOurLastPointAndLoses() throws Exception {
		play();
		set("ownHealth", 1);
		landKick("ownX", "rivalX", "ownHealth", 0);
		assertEquals(6, num("ownState"));
		await("scene", 9, 3000);
		await("currentTrack", (byte) 4, 1000);
		// After a loss, the game returns to the title within 7 seconds.
		await("scene", 2, 7000);
	}

	@Test
	public void clockRunningOutBehindLoses() throws Exception {
		play();
		set("opponentScore", 1);
		set("times", 3);
		await("scene", 9, 2000);
		await("currentTrack", (byte) 4, 1000);
	}

	@Test
	public void drawGivesRematchKeepingScoreAndHealthWhereTheNextGoalDecides() throws Exception {
		play();
		set("myScore", 1);
		set("opponentScore", 1);
		set("ownHealth", 30);
		set("times", 3);
		await("scene", 12, 2000);
		await("scene", 6, 12000);
		assertEquals(1, num("myScore"));
		assertEquals(1, num("opponentScore"));
		assertEquals(30, num("ownHealth"));
		// The rematch clock stands still: times is unchanged after 300 ms.
		int times = num("times");
		Thread.sleep(300);
		assertEquals(times, num("times"));
		placeBall(124);
		// A ball at 124 scores (scene 7) and goes straight to a win. The goal does not unlock the
		// vanish skill as a match goal does.
		await("scene", 7, 1000);
		await("scene", 10, 2000);
		assertEquals(2, num("myScore"));
		assertFalse(((Boolean) get("hasVanishSkill")).booleanValue());
	}

	@Test
	public void goalsScoreAndUnlockSkillsInTurn() throws Exception {
		play();
		// Skill keys pressed before any goal must not switch anything on, as the false checks
		// after the goal show.
		press(55);
		press(56);
		placeBall(120);
		await("scene", 7, 2000);
		assertEquals(1, num("myScore"));
		await("currentTrack", (byte) 2, 1000);
		await("scene", 6, 2000);
		// After a goal, the ball restarts at 61.
		assertEquals(61, num("ballX"));
		assertEquals(Boolean.TRUE, get("hasVanishSkill"));
		assertEquals(Boolean.FALSE, get("hasFreezeSkill"));
		assertEquals(Boolean.FALSE, get("ownShield"));
		assertEquals(Boolean.FALSE, get("freezeActive"));
		press(55, "ownShield", true);
		placeBall(-3);
		// With the shield up, a ball at -3 comes back out to 7 and no goal counts.
		await("ballX", 7, 1000);
		assertEquals(0, num("opponentScore"));
		// The shield drops within 6 seconds, and the vanish skill is spent.
		await("ownShield", false, 6000);
		assertEquals(Boolean.FALSE, get("hasVanishSkill"));
		placeBall(-3);
		await("scene", 8, 1000);
		assertEquals(1, num("opponentScore"));
		await("scene", 6, 2000);
		placeBall(124);
		await("scene", 7, 1000);
		await("scene", 6, 2000);
		placeBall(124);
		await("scene", 7, 1000);
		await("scene", 6, 2000);
		// Three goals of ours unlock both freeze and shoot.
		assertEquals(Boolean.TRUE, get("hasFreezeSkill"));
		assertEquals(Boolean.TRUE, get("hasShootSkill"));
		press(56, "freezeActive", true);
		int rivalX = num("rivalX");
		Thread.sleep(300);
		// Freeze holds rivalX still over 300 ms.
		assertEquals(rivalX, num("rivalX"));
		hold(57);
		placeBall(num("ownX") + 12);
		await("ballState", 3, 1000);
		release(57);
		// Holding 57 as the ball arrives gives ballState 3 and ballVx 10.
		assertEquals(10, num("ballVx"));
	}

	@Test
	public void winningEachStageLeadsToNewRivalsAndTheChampionScreen() throws Exception {
		play();
		// Indexed by team number 1 to 8, so index 0 is unused.
		boolean[] met = new boolean[9];
		met[num("selectedTeam")] = true;
		for (int stage = 1; stage <= 3; stage++) {
			assertEquals(stage, num("stage"));
			assertEquals(stage, num("difficulty"));
			int rival = num("opponentTeam");
			assertFalse(met[rival]);
			met[rival] = true;
			set("myScore", 1);
			set("times", 3);
			await("scene", 10, 2000);
			// After stage 3 there is no next match: scene 11, then the title.
			if (stage < 3)
				await("scene", 6, 12000);
		}
		await("scene", 11, 3000);
		await("scene", 2, 7000);
		assertNotNull(get("championImage"));
	}

	@Test
	public void leftMatchResumesAsItWas() throws Exception {
		play();
		set("myScore", 2);
		set("times", 600);
		press(48, "scene", 13);
		// With a match left open, entry 1 is now reachable.
		press(DOWN, "menuIndex", 1);
		press(SELECT, "scene", 6);
		assertEquals(2, num("myScore"));
		int times = num("times");
		// times counts down, so resuming within 50 of 600 shows the clock kept running from where
		// the match was left.
		assertTrue(times <= 600 && times > 550);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		menu();
		press(UP, "menuIndex", 5);
		press(SELECT);
		long end = System.currentTimeMillis() + 2000;
		// Passes once the emulator's current MIDlet is no longer this instance.
		while (MIDletBridge.getCurrentMIDlet() == game) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	@Test
	public void everyTrackHandsItsEventsToTheGame() throws Exception {
		title();
		for (Object player : (Object[]) get("bgmPlayers")) {
			// vListeners is read from each player's own class. The MIDlet must appear among the
			// registered listeners of every player in bgmPlayers.
			Field listeners = player.getClass().getDeclaredField("vListeners");
			listeners.setAccessible(true);
			Vector registered = (Vector) listeners.get(player);
			assertTrue(registered != null && registered.contains(game));
		}
	}
}
