/*
 * Runs a soccer fighting game as a MIDP MIDlet, in which the user controls one player against a
 * computer rival on a 128×128 canvas. The constructor loads images, MIDI players and localized
 * strings, builds the Canvas and starts a thread. That thread's run loop ticks every 100 ms and
 * advances the current scene; scene changes go through setScene, which resets frameTick and
 * repaints. During play each tick calls updateAi, then updateGame (own player, rival, ball,
 * collisions), then updateMatchTimer, and all of them share the position, velocity and state
 * fields. Key handlers only set flags and scene numbers, and paint routes its Graphics into the
 * static field every draw helper uses, so those helpers work only during paint.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Soccer extends MIDlet implements Runnable, PlayerListener {

	/**
	 * Raw key codes compared directly with keyCode in the key handlers, not game actions; the
	 * number and star keys use the Canvas KEY_NUM and KEY_STAR constants instead.
	 */
	private final static int KEY_DOWN = -6;
	private final static int KEY_LEFT = -2;
	private final static int KEY_RIGHT = -5;
	private final static int KEY_SELECT = -20;
	private final static int KEY_UP = -1;
	/**
	 * All layout coordinates below assume this fixed 128×128 screen; drawSprite trims widths to it
	 * and resets the clip to it.
	 */
	private final static int SCREEN_W = 128;
	private final static int SCREEN_H = 128;

	/**
	 * Static so the anonymous Canvas and the run thread share them; graphics is assigned only
	 * inside paint and is the target of every draw helper.
	 */
	static Canvas canvas;
	static Graphics graphics;
	private static Display display;
	private static Random random;
	Image logoImage;
	Image titleImage;
	Image championImage;
	/**
	 * Filled one index per tick during scene 1 from /res/<index>.png. By use: 0 field, 1 banner
	 * strip, 2 ball, 3 and 4 goals, 5–8 ground-shot frames, 9 flags, 10 timer digits, 11 score
	 * digits, 12 and 13 player sheets, 14–16 skill icons, 17–18 power-shot frames, 19 countdown
	 * cells.
	 */
	Image[] sprites;
	/**
	 * Indexed by track number 0..6, each loaded from /res/<n>.mid; a slot holds null when its load
	 * failed.
	 */
	private Player[] bgmPlayers;
	private Player bgmPlayer = null;
	/**
	 * Track held by bgmPlayer; −1 until the first playBgm, so the first request always takes the
	 * switching branch.
	 */
	private byte currentTrack = -1;
	/**
	 * Compared in the constructor and in setScene(11) to choose label and help arrays and the
	 * title and champion images; any value other than the two Chinese tags selects English.
	 */
	private String locale = "en";
	private static String[] labelsZhTw = { "格鬥足球", "(C)Pixelfield", "身分驗證中", "下載中", "按任意鍵開始", "主選單", "返回", "暫停", "繼續", "新遊戲", "繼續遊戲", "音效", "遊戲說明", "關於", "離開", "開", "關", "確定", "選擇隊伍", "遊戲名稱：", "版權所有：" };
	private static String[] labelsZhCn = new String[] { "格斗足球", "(C)Pixelfield", "身分验证中", "加载中", "按任意键开始", "主菜单", "返回", "暂停", "继续", "新游戏", "继续游戏", "音效", "游戏说明", "关于", "退出", "开", "关", "确定", "选择队伍", "游戏名称：", "版权所有：" };
	private static String[] labelsEn = new String[] { "Fighting Soccer", "(C)Pixelfield", "Check User", "Loading", "Press any key", "Menu", "Back", "Pause", "Continue", "New", "Resume", "Sound", "Help", "About", "Exit", "On", "Off", "OK", "Select Team", "Name:", "Copyright:" };
	/**
	 * Drawn one entry per line by drawHelpScreen, so each entry is kept short enough for the
	 * narrow screen; empty strings give blank spacer lines.
	 */
	private String[] helpLinesZhTw = new String[] { "最後八強已經產",
			"生,只要再勝三場",
			"就能拿到總冠軍.",
			"玩家可以自由選",
			"擇扮演哪一國家",
			"代表隊.",
			"",
			"玩法:",
			"攻擊對手並將球",
			"射進對方球門即",
			"可得分。",
			"得分可取得三種",
			"密技：",
			"球門消失",
			"對手靜止",
			"必進射門",
			"",
			"<< 操作說明 >>",
			"[←,3]：往後退",
			"[→,4]：往前進",
			"[↑,1,2]：跳躍",
			"[↓,5,6]：踢",
			"",
			"密技使用方式：",
			"[7]：球門消失",
			"[8]：對手靜止",
			"[9]：必進射門",
			"",
			"[*]：靜音切換",
			"[0]：回主選單",
			"" };
	private String[] helpLinesZhCn = new String[] { "最后八强已经产",
			"生,只要再胜三场",
			"就能拿到总冠军.",
			"玩家可以自由选",
			"择扮演哪一国家",
			"代表队.",
			"",
			"玩法:",
			"攻击对手并将球",
			"射进对方球门即",
			"可得分。",
			"得分可取得三种",
			"密技：",
			"球门消失",
			"对手静止",
			"必进射门",
			"",
			"<< 操作说明 >>",
			"[←,3]：往后退",
			"[→,4]：往前进",
			"[↑,1,2]：跳跃",
			"[↓,5,6]：踢",
			"",
			"密技使用方式：",
			"[7]：球门消失",
			"[8]：对手静止",
			"[9]：必进射门",
			"",
			"[*]：静音切换",
			"[0]：回主菜单",
			"" };
	private String[] helpLinesEn = new String[] { "This is a game ",
			"which combines ",
			"fighting and soccer.",
			"Attack the oppo-",
			"nent and kick the ",
			"ball into the net ",
			"to score.",
			"When making a ",
			"goal, you will ",
			"get three specific ",
			"skills in order:",
			"Your net vanishes ",
			"for 5 seconds.",
			"The opponent ",
			"freezes for",
			"5 seconds.",
			"Shooting without ",
			"missing.",
			"",
			"<< How To Play >>",
			"[←,3]:backward",
			"[→,4]:forward",
			"[↑,1,2]:jump",
			"[↓,5,6]:kick,attack",
			"",
			"Specific Skills:",
			"[7]:vanishes",
			"[8]:freezes",
			"[9]:without missing",
			"",
			"[*]:sound on/off",
			"[0]:Main Menu",
			"" };
	/**
	 * When set, movement, kick and skill keys are ignored and the play and countdown ticks skip
	 * all updates.
	 */
	boolean inputLocked;

	/**
	 * Creates every track's player up front; createPlayer swallows its own failures and leaves
	 * null in a slot, so this catch only sees errors from the loop itself.
	 */
	private void loadSounds() {
		try {
			bgmPlayers = new Player[7];
			for (int i = 0; i < 7; i++)
				bgmPlayers[i] = createPlayer((new StringBuffer()).append("/res/").append(i).append(".mid").toString(), "audio/midi");

		} catch (Exception err) {
			System.out.println((new StringBuffer()).append("load_sound() error => ").append(err.getMessage()).toString());
		}
	}

	/**
	 * Plays one track once, doing nothing while sound is off. Switching tracks deallocates the
	 * previous player to free its resources first; a null or failing player throws inside the try,
	 * is only printed, and leaves currentTrack unchanged.
	 */
	public void playBgm(byte track, int loopCount) {
		if (soundOn) {
			try {
				if (currentTrack == track) {
					bgmPlayer.setLoopCount(1);
					bgmPlayer.start();
				} else {
					if (bgmPlayer != null)
						bgmPlayer.deallocate();
					bgmPlayer = bgmPlayers[track];
					// A player is realized and prefetched before start. Replaying the current
					// track only restarts it, and switching tracks deallocates the previous one.
					if (bgmPlayer.getState() == Player.UNREALIZED)
						bgmPlayer.realize();
					if (bgmPlayer.getState() != Player.PREFETCHED)
						bgmPlayer.prefetch();
					bgmPlayer.setLoopCount(1);
					bgmPlayer.start();
					currentTrack = track;
				}
			} catch (Exception e) {
				System.out.println((new StringBuffer()).append("playBgm(").append(track).append("), Exception: ").append(e.toString()).toString());
			}
		}
	}

	/**
	 * Registered on every created player. At end of media it stops the current bgmPlayer whichever
	 * player sent the event; other events and a failing stop are ignored.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				bgmPlayer.stop();
				return;
			} catch (Exception exception) {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Looks the resource up through String's class, so assetName must be an absolute path; the
	 * listener is attached so playerUpdate hears end of media. Any failure returns null.
	 */
	private Player createPlayer(String assetName, String format) {
		Player retVal = null;
		try {
			DataInputStream inStream = new DataInputStream(assetName.getClass().getResourceAsStream(assetName));
			retVal = Manager.createPlayer(inStream, format);
			retVal.addPlayerListener(this);
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * Puts players and ball back at kickoff. Players stand at y 72 with vy −5, which is the ground
	 * height 47 + vy² and the value updateAi requires before a jump; the ball rests at y 87, the
	 * height updateBall scores from. Scores, health and skills are left alone, since this also
	 * runs after each goal.
	 */
	private void resetPositions() {
		ownX = 14;
		ownY = 72;
		rivalX = 94;
		rivalY = ownY;
		ballX = 61;
		ballY = 87;
		ballBaseY = ballY;
		ownFrame = 0;
		rivalFrame = 0;
		ownState = 0;
		rivalState = 0;
		ballState = 0;
		moveRight = false;
		moveLeft = false;
		jumpHeld = false;
		kickHeld = false;
		ownVx = 0;
		ownVy = -5;
		rivalVx = 0;
		rivalVy = -5;
		ownTimer = 0;
		rivalTimer = 0;
		rivalKnockbackTicks = 0;
		ownKnockbackTicks = 0;
		ballLaunchVy = 0;
		kickFrame = 0;
		ballFrame = 0;
	}

	/**
	 * Draws the static pitch layer: background, both team flags from 13-px rows of sprites[9],
	 * score, timer, icons of skills currently held, pitch lines and the goals. The left goal is
	 * omitted while ownShield is on, matching updateBall, which then pushes the ball back instead
	 * of scoring.
	 */
	final void drawField() {
		drawImage(sprites[0], 0, 0, 20);
		drawSprite(sprites[9], 11, 9, 0, 13 * (selectedTeam - 1), 21, 13);
		drawSprite(sprites[9], 96, 9, 0, 13 * (opponentTeam - 1), 21, 13);
		drawScore();
		drawTimer();
		if (hasVanishSkill)
			drawImage(sprites[14], 24, 113, 20);
		if (hasFreezeSkill)
			drawImage(sprites[15], 37, 113, 20);
		if (hasShootSkill)
			drawImage(sprites[16], 50, 113, 20);
		graphics.setColor(153, 204, 153);
		graphics.drawLine(8, 83, 120, 83);
		graphics.drawLine(0, 101, 127, 101);
		graphics.drawLine(64, 83, 64, 101);
		// Anchor 24 is TOP|RIGHT, so this goal's right edge meets the screen edge; anchor 20
		// elsewhere is TOP|LEFT.
		drawImage(sprites[4], SCREEN_W, 43, 24);
		if (!ownShield)
			drawImage(sprites[3], 0, 43, 20);
	}

	/**
	 * Player cells are 20×21, the column taken from the frame field and the row from team − 1.
	 * Health bars are 1 px per point in a 41-px box; the rival bar is anchored at x 127 and grows
	 * leftward, so full health 40 spans x 87..126.
	 */
	final void drawHud() {
		drawSprite(sprites[12], ownX, ownY, ownFrame * 20, 21 * (selectedTeam - 1), 20, 21);
		drawSprite(sprites[13], rivalX, rivalY, rivalFrame * 20, 21 * (opponentTeam - 1), 20, 21);
		drawBall();
		graphics.setColor(91, 249, 87);
		graphics.drawRect(0, 102, 41, 6);
		graphics.drawRect(87, 102, 41, 6);
		graphics.setColor(249, 211, 62);
		graphics.fillRect(1, 103, ownHealth, 5);
		graphics.fillRect(127 - rivalHealth, 103, rivalHealth, 5);
	}

	/**
	 * Yellow header with the caption centred (anchor 17 is TOP|HCENTER), then four white rows one
	 * font height plus 2 px apart.
	 */
	final void drawAboutScreen() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int fontHeight = font.getHeight();
		int x = 5;
		int y = 5 + fontHeight + 1;
		int dy = fontHeight + 2;
		graphics.setFont(font);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		graphics.setColor(255, 255, 0);
		graphics.fillRect(0, 0, SCREEN_W, fontHeight + 3);
		graphics.setColor(0, 0, 0);
		graphics.drawString(labels[13], 64, 1, 17);
		graphics.setColor(255, 255, 255);
		graphics.drawString(labels[19], x, y + dy * 0, 20);
		graphics.drawString(labels[0], x, y + dy * 1, 20);
		graphics.drawString(labels[20], x, y + dy * 2, 20);
		graphics.drawString(labels[1], x, y + dy * 3, 20);
	}

	final void drawHelpScreen() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int fontHeight = font.getHeight();
		int x = 5;
		int y = fontHeight + 5;
		int dy = fontHeight + 1;
		graphics.setFont(font);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		graphics.setColor(255, 255, 0);
		graphics.fillRect(0, 0, SCREEN_W, fontHeight + 3);
		graphics.setColor(0, 0, 0);
		graphics.drawString(labels[12], 64, 1, 17);
		graphics.setColor(255, 255, 255);
		// Draws from helpScroll while a line still fits above the bottom margin. hasMoreHelp ends
		// false only when the array's last line is among those drawn, which is what stops
		// keyPressed from scrolling further down.
		int count = 0;
		for (int i = helpScroll; i < helpLines.length; i++)
			if (y + count * dy < SCREEN_H - dy) {
				graphics.drawString(helpLines[i], x, y + count * dy, 20);
				count++;
				if (i == helpLines.length - 1)
					hasMoreHelp = false;
				else
					hasMoreHelp = true;
			}
	}

	final void drawTeamSelect() {
		graphics.setColor(38912);
		graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		graphics.setFont(font);
		graphics.setColor(255, 255, 0);
		graphics.fillRect(0, 0, SCREEN_W, 20);
		graphics.setColor(0, 0, 0);
		graphics.drawString(labels[18], 64, 2, 17);
		graphics.setColor(255, 255, 0);
		// Teams 1–4 form the left column and 5–8 the right; the row is (team − 1) mod 4. Example:
		// team 6 gives 6 % 4 = 2, row 1, column 6 / 5 = 1, so the highlight sits at (66, 49).
		int selectIndex = selectedTeam % 4 != 0 ? (selectedTeam % 4) - 1 : 3;
		graphics.fillRect(2 + (selectedTeam / 5) * 64, 25 + selectIndex * 24, 60, 21);
		for (int i = 1; i < 9; i++) {
			int j = i % 4;
			j = j != 0 ? j - 1 : 3;
			int x = 5 + (i / 5) * 64;
			// Only the selected team's figure uses blinkPhase as its column, so it alternates
			// between frames 0 and 3 as run toggles the phase.
			if (i == selectedTeam)
				drawSprite(sprites[13], x, 25 + j * 24, blinkPhase * 20, 21 * (i - 1), 20, 21);
			else
				drawSprite(sprites[13], x, 25 + j * 24, 0, 21 * (i - 1), 20, 21);
			drawSprite(sprites[9], 30 + (i / 5) * 64, 30 + j * 24, 0, 13 * (i - 1), 21, 13);
		}

	}

	final void drawMenu() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int fontHeight = font.getHeight();
		// Splits the area under the header into six equal rows. With a 16-px font, for example, dy
		// is (128 − 20) / 6 = 18 and each label sits (18 − 16) / 2 = 1 px into its row.
		int dy = (SCREEN_H - (fontHeight + 4)) / 6;
		int y = (dy - fontHeight) / 2;
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		graphics.setFont(font);
		graphics.setColor(0xffff00);
		graphics.fillRect(0, 0, SCREEN_W, fontHeight + 4);
		graphics.setColor(73, 12, 3);
		graphics.drawString(labels[5], 64, 2, 17);
		graphics.fillRect(0, fontHeight + 4 + (menuIndex * dy) + y - 2, SCREEN_W, fontHeight + 4);
		for (int i = 0; i < 6; i++) {
			// Resume (row 1) is greyed until play has been left with key 0; keyPressed also skips
			// that row when moving the cursor.
			if (i == 1 && !gameStarted)
				graphics.setColor(0x808080);
			else if (i == menuIndex)
				graphics.setColor(0xffffff);
			else
				graphics.setColor(73, 12, 3);

			if (i == 2) {
				StringBuffer soundStr = (new StringBuffer()).append(labels[9 + i]).append("  ");
				if (soundOn)
					soundStr.append(labels[15]);
				else
					soundStr.append(labels[16]);
				graphics.drawString(soundStr.toString(), 64, fontHeight + 4 + (i * dy) + y, 17);
			} else {
				graphics.drawString(labels[9 + i], 64, fontHeight + 4 + (i * dy) + y, 17);
			}
		}

	}

	/**
	 * times counts ticks, 600 to a minute and 10 to a second. A new match's 1200 gives m 2, s 0;
	 * 1199 gives m 1, s 59. Drawn left to right: a fixed 0 cell, the minute digit, the cell at
	 * offset 70, then two second digits, each 7 px wide.
	 */
	private void drawTimer() {
		int m = times / 600;
		int s = times % 600 / 10;
		drawSprite(sprites[10], 45, 6, 0, 0, 7, 7);
		drawSprite(sprites[10], 53, 6, m * 7, 0, 7, 7);
		drawSprite(sprites[10], 61, 6, 70, 0, 7, 7);
		drawSprite(sprites[10], 69, 6, (s / 10) * 7, 0, 7, 7);
		drawSprite(sprites[10], 77, 6, (s % 10) * 7, 0, 7, 7);
	}

	/**
	 * Scores below 10 use one 9-px digit cell; larger scores draw tens and units side by side, and
	 * /10 % 10 keeps only the tens digit from 100 up.
	 */
	private void drawScore() {
		if (myScore < 10) {
			drawSprite(sprites[11], 49, 17, 9 * myScore, 0, 9, 11);
		} else {
			int m = myScore / 10 % 10;
			drawSprite(sprites[11], 44, 17, 9 * m, 0, 9, 11);
			int m1 = myScore % 10;
			drawSprite(sprites[11], 53, 17, 9 * m1, 0, 9, 11);
		}
		if (opponentScore < 10) {
			drawSprite(sprites[11], 70, 17, 9 * opponentScore, 0, 9, 11);
		} else {
			int m = opponentScore / 10 % 10;
			drawSprite(sprites[11], 65, 17, 9 * m, 0, 9, 11);
			int m1 = opponentScore % 10;
			drawSprite(sprites[11], 74, 17, 9 * m1, 0, 9, 11);
		}
	}

	/**
	 * A ground shot draws a trail image beside the ball facing the sign of ballVx, shifted by
	 * offset to stay on screen: with ballX 4 the rightward image would start at −6, so offset 6
	 * moves it to x 0. Power shots alternate two frames; rest and hops use the plain ball.
	 */
	private void drawBall() {
		int offset = 0;
		switch (ballState) {
		case 2:
			if (ballVx >= 0) {
				if (ballX - 10 < 0)
					offset = -(ballX - 10);
				drawImage(sprites[5 + kickFrame], ballX - 10 + offset, ballY - 2, 20);
				break;
			}
			if (ballVx > 0)
				break;
			if (ballX + 16 > 127)
				offset = 127 - (ballX + 16);
			drawImage(sprites[7 + kickFrame], ballX + offset, ballY - 2, 20);
			break;

		default:
			drawImage(sprites[2], ballX, ballY, 20);
			break;

		case 3:
			drawImage(sprites[17 + ballFrame], ballX, ballY, 20);
			break;
		}
	}

	/**
	 * Advances the own player's state machine one tick: 0 idle, 1 and 2 the halves of a step (3 px
	 * each), 3 jump, 4 standing kick, 5 jump kick, 6 knockback, 7 walking kick (8 is handled
	 * alike). Jumps follow y = 47 + vy² with vy running −4 to 5, so a jump lasts 10 ticks and
	 * peaks at y 47, 25 px above the ground.
	 */
	private void updateOwnPlayer() {
		// A move that would reach x ≤ 0 or ≥ 108 is cancelled by zeroing ownVx; a step not yet
		// begun falls back to idle, while jumps and knockbacks still move vertically.
		if (ownX + ownVx <= 0 || ownX + ownVx >= 108) {
			if (ownState == 1)
				ownState = 0;
			ownVx = 0;
		}
		switch (ownState) {
		case 0:
		default:
			break;

		case 1:
			ownX += ownVx;
			ownState = 2;
			ownFrame = 2;
			break;

		case 2:
			ownX += ownVx;
			ownState = 0;
			ownFrame = 0;
			break;

		case 3:
			ownX += ownVx;
			ownVy++;
			ownY = 47 + ownVy * ownVy;
			if (ownVy >= 5) {
				ownVy = -5;
				ownFrame = 0;
				ownState = 0;
			} else {
				ownFrame = 4;
			}
			break;

		case 4:
			// Frame 1 holds until ownTimer reaches 5, then idle. Because this update runs before
			// checkCollisions, only the first tick's timer value of 1 passes the ≤ 1 test there,
			// so a kick connects on one tick.
			if (ownTimer >= 5) {
				ownTimer = 0;
				ownFrame = 0;
				ownState = 0;
			} else {
				ownTimer++;
				ownFrame = 1;
			}
			break;

		case 5:
			// Frame 3 shows for up to 8 ticks, after which the action continues as a plain jump;
			// landing (vy back at 5) ends it early. The arc keeps advancing either way, since the
			// jump kick starts from a jump.
			if (ownTimer >= 8) {
				ownTimer = 0;
				ownFrame = 4;
				ownState = 3;
			} else {
				ownTimer++;
				ownFrame = 3;
			}
			ownX += ownVx;
			ownVy++;
			ownY = 47 + ownVy * ownVy;
			if (ownVy >= 5) {
				ownVy = -5;
				ownFrame = 0;
				ownTimer = 0;
				ownState = 0;
			}
			break;

		// The player slides by ownVx (−4 from a hit) and, if airborne, keeps falling, because the
		// hit made vy non-negative. Frame 5 shows on ticks 1–6 and frame 6 on ticks 7–11; at tick
		// 12 the player recovers or, with no health left, the match is lost.
		case 6:
			ownX += ownVx;
			ownKnockbackTicks++;
			if (ownY != 72) {
				ownVy++;
				ownY = 47 + ownVy * ownVy;
			}
			if (ownKnockbackTicks < 7)
				ownFrame = 5;
			else if (ownKnockbackTicks < 12) {
				ownFrame = 6;
			} else {
				if (ownHealth <= 0) {
					ownKnockbackTicks--;
					setScene(9);
					return;
				}
				ownFrame = 0;
				ownState = 0;
				ownKnockbackTicks = 0;
				ownTimer = 0;
				ownVy = -5;
			}
			break;

		case 7:
		case 8:
			// Walking kick: frame 3 for two ticks, then idle; checkCollisions treats this state as
			// a chip of the ball.
			if (ownTimer >= 2) {
				ownTimer = 0;
				ownFrame = 0;
				ownState = 0;
			} else {
				ownTimer++;
				ownFrame = 3;
			}
			break;
		}
	}

	/**
	 * Mirrors updateOwnPlayer for the rival, with these differences: nothing moves while the
	 * freeze skill runs, the left limit is x 5 instead of 0, the standing kick lasts until the
	 * timer reaches 8 instead of 5, and 7 is the only walking-kick state.
	 */
	private void updateOpponent() {
		if (freezeActive)
			return;
		if (rivalX + rivalVx <= 5 || rivalX + rivalVx >= 108) {
			if (rivalState == 1)
				rivalState = 0;
			rivalVx = 0;
		}
		switch (rivalState) {
		case 0:
		default:
			break;

		case 1:
			rivalX += rivalVx;
			rivalState = 2;
			rivalFrame = 2;
			break;

		case 2:
			rivalX += rivalVx;
			rivalState = 0;
			rivalFrame = 0;
			break;

		case 3:
			rivalX += rivalVx;
			rivalVy++;
			rivalY = 47 + rivalVy * rivalVy;
			if (rivalVy >= 5) {
				rivalVy = -5;
				rivalFrame = 0;
				rivalState = 0;
			} else {
				rivalFrame = 4;
			}
			break;

		case 4:
			if (rivalTimer >= 8) {
				rivalTimer = 0;
				rivalFrame = 0;
				rivalState = 0;
			} else {
				rivalTimer++;
				rivalFrame = 1;
			}
			break;

		case 5:
			if (rivalTimer >= 8) {
				rivalTimer = 0;
				rivalFrame = 4;
				rivalState = 3;
			} else {
				rivalTimer++;
				rivalFrame = 3;
			}
			rivalX += rivalVx;
			rivalVy++;
			rivalY = 47 + rivalVy * rivalVy;
			if (rivalVy >= 5) {
				rivalVy = -5;
				rivalFrame = 0;
				rivalTimer = 0;
				rivalState = 0;
			}
			break;

		case 6:
			rivalX += rivalVx;
			rivalKnockbackTicks++;
			if (rivalY != 72) {
				rivalVy++;
				rivalY = 47 + rivalVy * rivalVy;
			}
			if (rivalKnockbackTicks < 7)
				rivalFrame = 5;
			else if (rivalKnockbackTicks < 12) {
				rivalFrame = 6;
			} else {
				if (rivalHealth <= 0) {
					rivalKnockbackTicks--;
					setScene(10);
					return;
				}
				rivalFrame = 0;
				rivalState = 0;
				rivalKnockbackTicks = 0;
				rivalTimer = 0;
				rivalVy = -5;
			}
			break;

		case 7:
			if (rivalTimer >= 2) {
				rivalTimer = 0;
				rivalFrame = 0;
				rivalState = 0;
			} else {
				rivalTimer++;
				rivalFrame = 3;
			}
			break;
		}
	}

	/**
	 * Moves the ball one tick and decides goals. States: 0 at rest, 1 hop or bounce, 2 ground shot
	 * travelling level at its current height, 3 power shot. A ball on the ground (y 87) at x 125
	 * is a goal for the own team; at the left edge it is a goal for the rival unless ownShield is
	 * on.
	 */
	private void updateBall() {
		switch (ballState) {
		// ball shot along the ground
		case 2:
			// A ground shot that reaches either edge turns into a small hop (ballLaunchVy 2) and
			// comes to rest there, where the rest-state rules score it.
			if (ballX + ballVx >= 125) {
				ballX = 125;
				ballVx = 0;
				ballVy = -2;
				ballState = 1;
				ballBaseY = ballY;
				ballLaunchVy = 2;
			} else if (ballX + ballVx <= 0) {
				ballX = 0;
				ballVx = 0;
				ballVy = -2;
				ballState = 1;
				ballBaseY = ballY;
				ballLaunchVy = 2;
			} else {
				kickFrame++;
				kickFrame %= 2;
				ballX += ballVx;
			}
			break;

		// ball at rest
		case 0:
			// Resting balls off the ground are left alone. Near either goal a resting ball creeps
			// outward 1 px per tick: from x 120 it reaches 125 after 5 ticks and scores on the
			// next, and from x 6 it reaches −3 after 9.
			if (ballY != 87)
				break;
			if (ballX >= 125) {
				myScore++;
				setScene(7);
				return;
			}
			if (ballX <= -3) {
				if (!ownShield) {
					opponentScore++;
					setScene(8);
					return;
				} else {
					// With the own goal vanished, the ball is pushed 10 px back into play instead
					// of counting.
					ballX += 10;
				}
			} else if (ballX >= 116) {
				ballX++;
			} else if (ballX <= 6)
				ballX--;
			break;

		// ball bouncing, or flying as a power shot
		case 1:
		case 3:
			if (ballY == 87) {
				if (ballX >= 125) {
					myScore++;
					setScene(7);
					return;
				}
				if (ballX < -3) {
					if (!ownShield) {
						opponentScore++;
						setScene(8);
					} else {
						ballX += 10;
					}
					return;
				}
			}
			// Horizontal speed is cut so the ball stops exactly at x 0 or 125 rather than leaving
			// the pitch.
			if (ballX + ballVx < 0)
				ballVx = -ballX;
			else if (ballX + ballVx >= 125)
				ballVx = 125 - ballX;
			ballVy++;
			ballX += ballVx;
			ballFrame++;
			ballFrame %= 2;
			// Height follows a parabola. ballY equals ballBaseY when ballVy is ±ballLaunchVy and
			// peaks at ballBaseY − ballLaunchVy² when ballVy is 0. For a power shot (ballVy −6,
			// ballLaunchVy 8, ballBaseY 87), the first update gives 87 + 25 − 64 = 48. The apex is
			// 23, and the ball is back at 87 when ballVy reaches 8.
			ballY = ballBaseY + ballVy * ballVy - ballLaunchVy * ballLaunchVy;
			if (ballY > 87) {
				ballY = 87;
				if (ballBaseY != 87) {
					// first landing: pick the highest bounce that stays above the launch height
					if (shootActive) {
						ballLaunchVy = 8;
						while (ballBaseY >= ballY - ballLaunchVy * ballLaunchVy)
							ballLaunchVy--;
						ballLaunchVy--;
						ballBaseY = 87;
						ballVy = -ballLaunchVy;
					} else {
						// Example with ballBaseY 60: 60 >= 87 − 36 holds, so ballLaunchVy drops to
						// 5. Then 60 >= 62 fails, and the extra decrement leaves ballLaunchVy 4,
						// which bounces to 71, lower than the launch point.
						ballLaunchVy = 6;
						while (ballBaseY >= ballY - ballLaunchVy * ballLaunchVy)
							ballLaunchVy--;
						ballLaunchVy--;
						ballBaseY = 87;
						ballVy = -ballLaunchVy;
					}
				} else {
					// Each later landing takes 2 off ballLaunchVy, so a bounce from ballLaunchVy 6
					// goes 4, 2, then 0, and the check below puts the ball at rest.
					ballLaunchVy -= 2;
					ballVy = -ballLaunchVy;
				}
				// A hop with ballLaunchVy 1 or less would rise at most one pixel, so the ball rests
				// (state 0) and loses its horizontal speed.
				if (ballLaunchVy <= 1) {
					ballState = 0;
					ballVx = 0;
				}
			}
			break;
		}
	}

	/**
	 * Resolves contacts on the positions of this tick, in fixed priority: player hits first (own
	 * before rival), then one ball interaction chosen by the first matching branch. A hit puts the
	 * victim in state 6, moves the rival right or the own player left at 4 px per tick, turns
	 * upward vy downward and costs one health point. Rival actions are void while freeze runs.
	 */
	private void checkCollisions() {
		// own player's kick hits the rival
		if (ownState == 4 && ownTimer <= 1 && rivalState != 6 && ownX + 2 < rivalX && ownX + 20 - 2 > rivalX && ownY + 20 >= rivalY && ownY - 3 <= rivalY) {
			rivalState = 6;
			rivalVx = 4;
			if (rivalVy < 0)
				rivalVy = -rivalVy;
			rivalHealth--;
		} else if (ownState == 5 && ownTimer <= 1 && rivalState != 6 && ownX + 2 < rivalX && ownX + 20 - 2 > rivalX && ownY + 20 >= rivalY && ownY - 3 <= rivalY) {
			rivalState = 6;
			rivalVx = 4;
			if (rivalVy < 0)
				rivalVy = -rivalVy;
			rivalHealth--;
		}
		// rival's kick hits the own player
		else if (rivalState == 4 && rivalTimer <= 1 && ownState != 6 && !freezeActive && rivalX <= ownX + 20 - 2 && rivalX >= ownX + 2 && rivalY + 20 >= ownY && rivalY - 3 <= ownY) {
			ownState = 6;
			ownVx = -4;
			if (ownVy < 0)
				ownVy = -ownVy;
			ownHealth--;
			onOwnPlayerHit();
		} else if (rivalState == 5 && rivalTimer <= 1 && ownState != 6 && !freezeActive && rivalX >= ownX + 2 && rivalX <= ownX + 20 - 2 && rivalY + 20 >= ownY && rivalY - 3 <= ownY) {
			ownState = 6;
			ownVx = -4;
			if (ownVy < 0)
				ownVy = -ownVy;
			ownHealth--;
			onOwnPlayerHit();
		}
		// own player kicks the ball
		if (ownState == 4 && ownTimer <= 1 && ownX + 20 + 2 > ballX && ownX + 2 < ballX && ownY + 21 > ballY && ownY + 10 < ballY + 6) {
			// Without the shoot skill a kick sends a level ground shot at 7 px per tick; with it,
			// a power shot rises from ground height with launch speed 8 and covers 10 px per tick.
			if (!shootActive) {
				ballVx = 7;
				ballState = 2;
			} else {
				ballVx = 10;
				ballVy = -6;
				ballState = 3;
				ballBaseY = 87;
				ballLaunchVy = 8;
			}
		} else if (rivalState == 4 && rivalTimer <= 1 && rivalX <= ballX + 6 && !freezeActive && rivalX + 20 - 2 >= ballX + 6 && rivalY + 21 > ballY && rivalY + 10 < ballY + 6) {
			// rival kicks the ball
			ballVx = -7;
			ballState = 2;
		} else if (ownState == 5 && ownTimer <= 1 && ownX + 20 + 2 > ballX && ownX + 2 < ballX && ownY + 21 - 2 > ballY && ownY + 10 < ballY + 6) {
			// own player's jump kick
			if (!shootActive) {
				// The jump kick shoots only when the ball is ahead of the player's centre (ownX +
				// 10) or has no horizontal speed; otherwise the ball is nudged at the player's
				// speed, clamped so it never goes backward.
				if (ownX + 10 < ballX || ballVx == 0) {
					ballVx = 7;
					ballState = 2;
				} else {
					ballVx = ownVx;
					if (ballVx < 0)
						ballVx = 0;
					ballVy = -2;
					ballState = 1;
					ballBaseY = ballY;
					// Pushing the ball: ballBaseY takes its current height and ballVy −2 with
					// ballLaunchVy 2 gives a 4 px hop that lands back at that height.
					ballLaunchVy = 2;
				}
			} else {
				ballVx = 10;
				ballVy = -6;
				ballState = 3;
				ballBaseY = 87;
				ballLaunchVy = 8;
			}
		} else if (rivalState == 5 && rivalTimer <= 1 && rivalX <= ballX + 6 && !freezeActive && rivalX + 20 - 2 >= ballX + 6 && rivalY + 21 - 2 > ballY && rivalY + 10 < ballY + 6) {
			// rival's jump kick
			if (rivalX + 10 > ballX + 6 || ballVx == 0) {
				ballVx = -7;
				ballState = 2;
			} else {
				ballVx = rivalVx;
				if (ballVx > 0)
					ballVx = 0;
				ballVy = -2;
				ballState = 1;
				ballBaseY = ballY;
				ballLaunchVy = 2;
			}
		} else if (ownState == 7 && ownTimer <= 1 && ownX + 20 + 2 > ballX && ownX + 2 < ballX && ownY + 21 >= ballY && ownY + 21 <= ballY + 6) {
			// own player chips the ball while walking
			ballVx = ownX + 10 < ballX ? 3 : 0;
			ballVy = -6;
			ballState = 1;
			ballBaseY = 87;
			ballLaunchVy = 6;
		} else if (rivalState == 7 && rivalTimer <= 1 && rivalX <= ballX + 6 && !freezeActive && rivalX + 20 - 2 >= ballX + 6 && rivalY + 21 >= ballY && rivalY + 21 <= ballY + 6) {
			// rival chips the ball while walking
			ballVx = rivalX + 10 > ballX + 6 ? -3 : 0;
			ballVy = -6;
			ballState = 1;
			ballBaseY = 87;
			ballLaunchVy = 6;
		} else if (ballVx >= 0 && ownState == 0 || ownState == 6 || ballVx >= 0 && ownY + 9 > ballY || ownX + 20 - 6 <= ballX || ownX + 3 >= ballX || ownY + 21 - 5 < ballY || ownY > ballY + 6
				|| ballState == 2) {
			if (ballVx <= 0 && rivalState == 0 || rivalState == 6 || freezeActive || ballVx <= 0 && rivalY + 9 > ballY || rivalX + 6 >= ballX + 6 || rivalX + 20 - 3 <= ballX + 6
					|| rivalY + 21 - 5 < ballY || rivalY > ballY + 6 || ballState == 2) {
				// A rightward ground shot reaching the rival's body (x offset 4..14, within 30 px
				// below its top) knocks it back and costs health; the ball drops into a small hop
				// where it was.
				if (ballState == 2 && (ballVx > 0 || rivalState != 0) && ballVx >= 0 && rivalX + 4 <= ballX && rivalX + 14 >= ballX && ballY - rivalY > 0 && ballY - rivalY < 30) {
					// shot ball hits the rival
					rivalState = 6;
					rivalVx = 4;
					if (rivalVy < 0)
						rivalVy = -rivalVy;
					ballVx = 0;
					ballVy = -2;
					ballState = 1;
					ballBaseY = ballY;
					ballLaunchVy = 2;
					rivalHealth--;
				} else if (ballState == 2 && (ballVx < 0 || ownState != 0) && ballVx <= 0 && ownX + 10 >= ballX && ownX <= ballX && ballY - ownY > 0 && ballY - ownY < 30) {
					// shot ball hits the own player
					ownState = 6;
					ownVx = -4;
					if (ownVy < 0)
						ownVy = -ownVy;
					ballVx = 0;
					ballVy = -2;
					ballState = 1;
					ballBaseY = ballY;
					ballLaunchVy = 2;
					ownHealth--;
					onOwnPlayerHit();
				}
			} else {
				// rival runs into the ball and pushes it along
				ballVx = rivalVx;
				if (ballVx > 0)
					ballVx = 0;
				ballVy = -2;
				ballState = 1;
				ballBaseY = ballY;
				ballLaunchVy = 2;
			}
		} else {
			// own player runs into the ball and pushes it along
			ballVx = ownVx;
			if (ballVx < 0)
				ballVx = 0;
			ballVy = -2;
			ballState = 1;
			ballBaseY = ballY;
			ballLaunchVy = 2;
		}
	}

	/**
	 * Switches scene, restarting frameTick so every timed scene counts from 0, runs the entry work
	 * and repaints. Scene 2 resets the tournament to stage 1 with all teams free; 4 resets the
	 * match; 12 enables sudden death; 13 and 14 reset the menu cursor and help scroll; several
	 * scenes start their music track.
	 */
	private void setScene(int newScene) {
		scene = newScene;
		frameTick = 0;
		switch (scene) {
		case 1:
			System.gc();
			sprites = new Image[20];
			break;

		case 2:
			logoImage = null;
			System.gc();
			stage = 1;
			autoNewGame = false;
			gameStarted = false;
			for (int i = 0; i < 8; i++)
				teamAvailable[i] = true;

			playBgm((byte) 0, 1);
			break;

		case 3:
			selectedTeam = 1;
			break;

		case 4:
			resetMatch();
			playBgm((byte) 5, 1);
			break;

		case 7:
		case 8:
			playBgm((byte) 2, 1);
			break;

		case 9:
			playBgm((byte) 4, 1);
			break;

		case 10:
			playBgm((byte) 3, 1);
			break;

		case 11:
			playBgm((byte) 3, 1);
			// Loaded only on first need, in the locale's variant, and kept afterwards.
			if (championImage == null)
				if (locale.compareTo("zh-TW") == 0)
					championImage = loadImage("champion_tw.png");
				else if (locale.compareTo("zh-CN") == 0)
					championImage = loadImage("champion_cn.png");
				else
					championImage = loadImage("champion_en.png");
			break;

		case 12:
			autoNewGame = true;
			break;

		case 13:
			menuIndex = 0;
			break;

		case 14:
			helpScroll = 0;
			break;
		}
		canvas.repaint();
	}

	/**
	 * Turns held keys into own-player states and picks the rival's move, in scene 6 only.
	 * random.nextInt() % 10 ranges −9..9 because nextInt can be negative, with 0 about twice as
	 * likely as each other value: ≥ 8 passes about 10% of the time, ≥ 0 or ≤ 0 about 55%, ≤ 2
	 * about 65%.
	 */
	private void updateAi() {
		switch (scene) {
		case 6:
			if (moveRight && ownState == 0) {
				ownState = 1;
				ownVx = 3;
			} else if (moveLeft && ownState == 0) {
				ownState = 1;
				ownVx = -3;
			} else if (!moveLeft && !moveRight && ownState == 0)
				ownVx = 0;
			// Jumps start only from the ground (vy −5) and from idle or walking.
			if (jumpHeld && ownVy == -5 && (ownState == 0 || ownState == 1))
				ownState = 3;
			// The kick chosen matches the current state, and only once ownTimer is back at 0, so a
			// held key kicks again as soon as the previous kick ends.
			if (kickHeld && ownTimer == 0)
				if (ownState == 0)
					ownState = 4;
				else if (ownState == 1)
					ownState = 7;
				else if (ownState == 3)
					ownState = 5;
			// rival steps right
			if (random.nextInt() % 10 >= 8 && rivalState == 0 && ownState != 6 && (ballState != 2 || ballX + 18 < rivalX) || rivalState == 0 && ballX + 6 + ballVx > rivalX + 20 && difficulty >= 1
					&& rivalX + 3 < 105) {
				rivalState = 1;
				rivalVx = 3;
			}
			// rival steps left
			else if (random.nextInt() % 10 >= 0 && rivalState == 0 && (ballState != 2 || ballX + 18 < rivalX) && ballX + 6 + ballVx <= rivalX) {
				rivalState = 1;
				rivalVx = -3;
			} else if (random.nextInt() % 10 >= 0 && rivalState == 0)
				rivalVx = 0;
			// jump
			if (rivalState >= 0 && rivalState <= 2 && random.nextInt() % 10 <= 0 && rivalVy == -5 && ballX - ownX > 52 && ballY < 66 && difficulty <= 1)
				rivalState = 3;

			// Jumps clear of a rightward ground shot travelling above the rival's y once it is
			// within 38 px.
			if (rivalState >= 0 && rivalState <= 2 && ballState == 2 && ballVx > 0 && ballY < rivalY && ballX + 38 > rivalX) {
				rivalState = 3;
				rivalVx = 0;
			}
			// This and the next two jump rules apply only when difficulty is exactly 2.
			if (rivalState >= 0 && rivalState <= 2 && ballY < 66 && ballState == 1 && ballVx > 0 && ballVy < 0 && ballX + 18 > rivalX && difficulty == 2) {
				rivalState = 3;
				rivalVx = 0;
			}
			if (rivalState >= 0 && rivalState <= 2 && !(ownState == 3 && ownVy >= 0) && ballVx == 0 && ballState == 1 && ballX + 38 > rivalX && ballVy < 0 && ballLaunchVy > 4 && rivalX + 20 >= ballX + 6
					&& random.nextInt() % 10 <= 0 && difficulty == 2) {
				rivalState = 3;
				rivalVx = 0;
			}
			if (rivalState >= 0 && rivalState <= 2 && difficulty == 2 && ownState == 4 && ownX + 27 >= rivalX && ownTimer <= 1 && ownX <= rivalX
					&& (ownX + 27 < ballX || ownX > ballX || ownY + 20 < ballY || ownY + 8 > ballY)) {
				rivalState = 3;
				rivalVx = 3;
			}
			// New attacks are chosen only while the rival's action timer is 0. It kicks when the
			// own player, after this tick's step, is within 42 px to its left and idle or walking,
			// and turns a jump into a jump kick when overlapping the own player.
			if (rivalTimer == 0) {
				if (rivalState == 0 && rivalX - 42 <= ownX + ownVx && rivalX >= ownX + ownVx && ownState <= 2 && difficulty >= 1)
					rivalState = 4;
				else if (rivalState == 3 && rivalX <= ownX + 20 && rivalX >= ownX && rivalY + 20 >= ownY && rivalY - 10 <= ownY)
					rivalState = 5;
				switch (ballState) {
				case 0:
					// A resting ball at its feet is kicked about 65% of the time when idle, or
					// chipped when walking.
					if (random.nextInt() % 10 <= 2 && rivalState == 0 && rivalX <= ballX + 6 && rivalX + 20 - 5 >= ballX + 6 && rivalY + 21 - 2 >= ballY && rivalY + 21 - 2 <= ballY + 6)
						rivalState = 4;
					else if (rivalState == 1 && difficulty >= 1 && rivalX <= ballX + 6 && rivalX + 20 - 5 >= ballX + 6 && rivalY + 21 - 2 >= ballY && rivalY + 21 - 2 <= ballY + 6)
						rivalState = 7;
					break;

				case 1:
					// For a hopping ball, the jump-kick threshold 3 + difficulty·3 passes about
					// 85% of the time at difficulty 1 and always from 2.
					if (rivalState <= 2) {
						// ballBaseY + ballVy² − ballLaunchVy² is the ball height from updateBall.
						// The (ballVy + 1) forms predict it for the next tick, and 47 + (rivalVy +
						// 1)² predicts the rival's own next jump height.
						if (random.nextInt() % 10 <= 2 && rivalX + rivalVx <= ballX + ballVx + 6 && rivalX + rivalVx + 20 - 5 >= ballX + ballVx + 6 && rivalY + 20 <= ballBaseY + ballVy * ballVy - ballLaunchVy * ballLaunchVy
								&& rivalY + 25 >= ballBaseY + ballVy * ballVy - ballLaunchVy * ballLaunchVy)
							rivalState = 4;
						else if (difficulty >= 1 && rivalX + rivalVx <= ballX + ballVx + 6 && rivalX + rivalVx >= ballX + ballVx - 14 && rivalY + 20 <= ballBaseY + (ballVy + 1) * (ballVy + 1) - ballLaunchVy * ballLaunchVy
								&& rivalY + 25 >= ballBaseY + (ballVy + 1) * (ballVy + 1) - ballLaunchVy * ballLaunchVy)
							rivalState = 7;
					} else if (random.nextInt() % 10 <= 3 + difficulty * 3 && rivalState == 3 && rivalX + rivalVx <= ballX + 6 + ballVx && rivalX + 14 + rivalVx >= ballX + ballVx
							&& 47 + (rivalVy + 1) * (rivalVy + 1) + 20 >= ballBaseY + (ballVy + 1) * (ballVy + 1) - ballLaunchVy * ballLaunchVy
							&& 47 + (rivalVy + 1) * (rivalVy + 1) + 4 <= ballBaseY + (ballVy + 1) * (ballVy + 1) - ballLaunchVy * ballLaunchVy)
						rivalState = 5;
					break;

				case 2:
					if (rivalState <= 2) {
						// The threshold 7 − difficulty·7 makes this kick about 55% likely at
						// difficulty 1, about 15% at 2 and impossible at 3.
						if (random.nextInt() % 10 <= 7 - difficulty * 7 && rivalX - 8 < ballX + ballVx + 6 && rivalX + 20 - 1 > ballX + ballVx + 6 && rivalY + 21 >= ballY
								&& rivalY + 21 <= ballY + 6)
							rivalState = 4;
						else if (difficulty >= 1 && rivalX <= ballX + 6 + ballVx && rivalX + 14 >= ballX + ballVx && rivalY + 20 >= ballY && rivalY + 4 <= ballY)
							rivalState = 7;
					} else if (rivalState == 3 && random.nextInt() % 10 <= 3 + difficulty * 3 && rivalX + rivalVx <= ballX + 6 + ballVx && rivalX + 14 + rivalVx >= ballX + ballVx
							&& 47 + (rivalVy + 1) * (rivalVy + 1) + 20 >= ballY && 47 + (rivalVy + 1) * (rivalVy + 1) + 4 <= ballY)
						rivalState = 5;
					break;
				}
			}
			break;
		}
	}

	/**
	 * Both players and the ball move first, so checkCollisions judges contacts on the new
	 * positions and the attackers' freshly advanced timers.
	 */
	private void updateGame() {
		updateOwnPlayer();
		updateOpponent();
		updateBall();
		checkCollisions();
	}

	/**
	 * Clears skills and resets their 50-tick timers, sets difficulty from stage and restarts the
	 * clock at 1200 ticks. Health and scores survive when a drawn match enters sudden death
	 * (autoNewGame), so the tied score carries into that round.
	 */
	public void resetMatch() {
		skillsUnlocked = 0;
		hasVanishSkill = false;
		hasFreezeSkill = false;
		hasShootSkill = false;
		vanishTimer = 50;
		freezeTimer = 50;
		ownShield = false;
		freezeActive = false;
		shootActive = false;
		countdown = 3;
		switch (stage) {
		case 1:
			difficulty = 1;
			break;
		case 2:
			difficulty = 2;
			break;
		case 3:
			difficulty = 3;
			break;
		}
		if (!autoNewGame) {
			ownHealth = 40;
			rivalHealth = 40;
			myScore = 0;
			opponentScore = 0;
		}
		times = 1200;
		resetPositions();
	}

	/**
	 * Draws one w×h cell of a sprite sheet: the clip limits drawing to the target rectangle and
	 * the whole sheet is drawn shifted by (−srcX, −srcY), so only the cell at (srcX, srcY) shows.
	 * Width is trimmed at the right screen edge and the clip is reset afterwards.
	 */
	final void drawSprite(Image img, int x, int y, int srcX, int srcY, int w, int h) {
		if (img != null) {
			if (x > (SCREEN_W - w))
				w = SCREEN_W - x;
			if (w < 0)
				w = 0;
			graphics.setClip(x, y, w, h);
			graphics.drawImage(img, x - srcX, y - srcY, 20);
			graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		} else {
			System.out.println("putImage()=> Image is NULL");
		}
	}

	private void drawImage(Image image, int x, int y, int anchor) {
		if (image != null)
			graphics.drawImage(image, x, y, anchor);
		else
			System.out.println("putImage()=> Image is null");
	}

	/**
	 * Collects garbage before each load to make heap room; a missing file is printed and yields
	 * null, which the draw helpers skip with a message.
	 */
	private Image loadImage(String fileName) {
		try {
			System.gc();
			return Image.createImage((new StringBuffer()).append("/res/").append(fileName).toString());
		} catch (IOException e) {
			System.out.println((new StringBuffer()).append("loagImage() failed : ").append(fileName).toString());
		}
		return null;
	}

	/**
	 * loadedCount advances even when the image fails, so scene 1 always reaches 20 and moves on.
	 */
	private void loadFrame(int index) {
		sprites[index] = loadImage((new StringBuffer()).append(index).append(".png").toString());
		loadedCount++;
	}

	/**
	 * Gives text a one-pixel black outline: eight black copies around the position, then the white
	 * text on top.
	 */
	private void drawOutlinedText(String text, int x, int y, int anchor) {
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x + 0, y - 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x - 1, y + 0, anchor);
		graphics.drawString(text, x + 1, y + 0, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x + 0, y + 1, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * The canvas and run thread already exist from the constructor; this only makes the canvas
	 * visible.
	 */
	public void startApp() {
		display.setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Drops the player references and calls destroyApp before notifyDestroyed, the MIDP order for
	 * a MIDlet ending itself.
	 */
	final void quitGame() {
		bgmPlayers = null;
		System.gc();
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Counts the clock down one tick per play tick, except in sudden death, where time stands
	 * still. When it passes 0 the score decides: behind loses (scene 9), level enters sudden death
	 * (12), ahead wins (10). Health is floored at 0 here.
	 */
	private void updateMatchTimer() {
		if (!autoNewGame) {
			times--;
			if (times < 0) {
				times = 0;
				if (myScore < opponentScore)
					setScene(9);
				else if (myScore == opponentScore)
					setScene(12);
				else if (myScore > opponentScore)
					setScene(10);
			}
		}
		if (ownHealth < 0)
			ownHealth = 0;
		if (rivalHealth < 0)
			rivalHealth = 0;
	}

	/**
	 * Sleeps 100 ms, then advances whichever scene is current; the loop never exits. Timed scenes
	 * count frameTick, which setScene resets.
	 */
	public void run() {
		do {
			try {
				Thread.sleep(100L);
			} catch (Exception exception) {
			}
			switch (scene) {
			case 0:
				// The splash shows for two ticks before loading starts.
				frameTick++;
				if (frameTick == 2)
					setScene(1);
				else
					canvas.repaint();
				break;

			case 1:
				// One image per tick; paint draws the progress bar as loadedCount·100/20, 5 px per
				// image.
				if (loadedCount < 20) {
					loadFrame(loadedCount);
					canvas.repaint();
				} else {
					setScene(2);
				}
				break;

			case 3:
				// Toggles the highlighted figure's blink frame every 10 ticks.
				frameTick++;
				if (frameTick == 10) {
					if (blinkPhase == 0)
						blinkPhase = 3;
					else
						blinkPhase = 0;
					canvas.repaint();
					frameTick = 0;
				}
				break;

			case 4:
				// The Vs. screen holds 20 ticks, then the countdown begins.
				frameTick++;
				if (frameTick == 20)
					setScene(5);
				break;

			case 5:
				if (inputLocked)
					break;
				frameTick++;
				if (frameTick == 10) {
					countdown--;
					if (countdown < 0) {
						playBgm((byte) 1, 1);
						setScene(6);
					} else {
						// Re-entering scene 5 restarts frameTick, so each count step lasts 10
						// ticks. countdown shows 3, 2, 1, 0, and play starts at −1.
						setScene(5);
					}
				}
				break;

			case 6:
				if (!inputLocked) {
					// Vanish and freeze each last 50 play ticks after their key is pressed; on
					// expiry the skill is used up and its timer refilled to 50.
					if (ownShield) {
						vanishTimer--;
						if (vanishTimer == 0) {
							ownShield = false;
							hasVanishSkill = false;
							vanishTimer = 50;
						}
					}
					if (freezeActive) {
						freezeTimer--;
						if (freezeTimer == 0) {
							freezeActive = false;
							hasFreezeSkill = false;
							freezeTimer = 50;
						}
					}
					updateAi();
					updateGame();
					updateMatchTimer();
					canvas.repaint();
				}
				break;

			case 7:
				frameTick++;
				if (frameTick == 10) {
					// Each own goal unlocks the next skill in fixed order, vanish, freeze, shoot,
					// at most three per match; none is granted while freeze runs or in sudden
					// death, where the goal instead wins the match.
					if (skillsUnlocked < 3 && !freezeActive && !autoNewGame) {
						skillsUnlocked++;
						switch (skillsUnlocked) {
						case 1:
							hasVanishSkill = true;
							break;
						case 2:
							hasFreezeSkill = true;
							break;
						case 3:
							hasShootSkill = true;
							break;
						}
					}
					if (!autoNewGame) {
						resetPositions();
						scene = 6;
					} else {
						setScene(10);
					}
					frameTick = 0;
					canvas.repaint();
				}
				break;

			case 8:
				frameTick++;
				if (frameTick == 10) {
					// In sudden death a conceded goal loses the match; otherwise play resumes from
					// kickoff.
					if (autoNewGame)
						setScene(9);
					else {
						resetPositions();
						scene = 6;
					}
					frameTick = 0;
					canvas.repaint();
				}
				break;

			case 9:
			case 11:
				// Scene 9 slides its banner up one pixel per repaint (y = 93 − frameTick, from 92
				// to 73 by tick 20), and repainting stops after tick 20; at tick 51 the game
				// returns to the title.
				frameTick++;
				if (frameTick >= 51)
					setScene(2);
				else if (frameTick < 21)
					canvas.repaint();
				break;

			case 10:
				frameTick++;
				if (frameTick == 20) {
					// After the third stage's win the champion screen follows; otherwise the next
					// stage starts against a new opponent after 20 ticks.
					if (stage == 3) {
						setScene(11);
					} else {
						autoNewGame = false;
						stage++;
						frameTick = 0;
						pickOpponentTeam();
					}
				}
				break;

			case 12:
				// A draw shows its banner for 20 ticks, then scene 4 restarts the match in
				// sudden-death mode.
				frameTick++;
				if (frameTick == 20)
					setScene(4);
				break;
			}
		} while (true);
	}

	/**
	 * Marks the player's team as used, picks a free opponent and enters scene 4; earlier opponents
	 * stay marked, so each stage of a tournament meets a different team.
	 */
	final void pickOpponentTeam() {
		teamAvailable[selectedTeam - 1] = false;
		// nextInt() % 8 can be negative, hence Math.abs, giving 1..8. The loop increments before
		// testing, so the search starts one past that and wraps from 8 to 1. At least one free
		// team must exist or the loop never ends; a new game resets the flags.
		int idx = Math.abs(random.nextInt() % 8) + 1;
		do {
			if (++idx > 8)
				idx = 1;
		} while (!teamAvailable[idx - 1]);
		opponentTeam = idx;
		teamAvailable[opponentTeam - 1] = false;
		setScene(4);
	}

	// Stops the current track; a MediaException is dropped, as in the other media calls.
	final void stopBgm() {
		if (bgmPlayer != null) {
			try {
				bgmPlayer.stop();
			} catch (Exception e) {
			}
		}
	}

	// Called whenever the own player takes a hit; performs no action.
	private void onOwnPlayerHit() {
	}

	/**
	 * Held-key flags set by keyPressed, cleared by keyReleased and read by updateAi each play
	 * tick.
	 */
	boolean moveRight;
	boolean moveLeft;
	boolean jumpHeld;
	boolean kickHeld;
	/**
	 * ownShield means vanish is running (own goal hidden, no conceded goals); freezeActive means
	 * freeze is running (rival frozen and its attacks void).
	 */
	boolean ownShield;
	boolean freezeActive;
	/**
	 * Match clock in ticks, 1200 at kickoff, shown as minutes and seconds by drawTimer.
	 */
	private int times;
	/**
	 * Remaining ticks of the running vanish and freeze skills, counted down from 50.
	 */
	private int vanishTimer;
	private int freezeTimer;
	private int ownX;
	private int ownY;
	private int rivalX;
	private int rivalY;
	private int ballX;
	private int ballY;
	private int ownVx;
	private int ownVy;
	private int rivalVx;
	private int rivalVy;
	/**
	 * Column index into the 20-px-wide player sheets.
	 */
	private int ownFrame;
	private int rivalFrame;
	/**
	 * Action states shared by the update, AI and collision code, numbered as in updateOwnPlayer.
	 */
	private int ownState;
	private int rivalState;
	/**
	 * 0 rest, 1 hop or bounce, 2 ground shot, 3 power shot.
	 */
	private int ballState;
	/**
	 * With ballLaunchVy, sets the hop: ballY = ballBaseY + ballVy² − ballLaunchVy².
	 */
	private int ballBaseY;
	/**
	 * Selects the 60-px countdown cell in scene 5; play starts when it drops below 0.
	 */
	int countdown = 3;
	/**
	 * Per-action tick counters; attacks connect only while they are 0 or 1.
	 */
	private int ownTimer;
	private int rivalTimer;
	/**
	 * Ticks since the current knockback began; 12 ends it.
	 */
	private int ownKnockbackTicks;
	private int rivalKnockbackTicks;
	private int myScore;
	private int opponentScore;
	/**
	 * 40 at the start of a match and one less per hit; also the health bar width in pixels.
	 */
	private int ownHealth;
	private int rivalHealth;
	private int ballLaunchVy;
	private int ballVx;
	private int ballVy;
	/**
	 * Alternate 0 and 1 each tick to animate the ground-shot and power-shot images.
	 */
	private int kickFrame;
	private int ballFrame;
	/**
	 * 0 or 3, the frame column of the highlighted team on the select screen.
	 */
	int blinkPhase;
	int loadedCount;
	int frameTick;
	/**
	 * Teams are numbered 1..8; sprite rows and teamAvailable use team − 1.
	 */
	int selectedTeam;
	int opponentTeam;
	/**
	 * Tournament round 1..3; resetMatch copies it into difficulty.
	 */
	private int stage;
	private int difficulty;
	/**
	 * Current scene number; run, paint and keyPressed each switch on it.
	 */
	int scene;
	private int skillsUnlocked;
	/**
	 * True in sudden death after a drawn match: the clock stops and the next goal decides.
	 */
	private boolean autoNewGame;
	/**
	 * Set when play is left with key 0; enables Resume in the menu until the title resets it.
	 */
	boolean gameStarted;
	boolean hasVanishSkill;
	boolean hasFreezeSkill;
	boolean hasShootSkill;
	/**
	 * One flag per team, false once used as the player's team or an opponent in this tournament.
	 */
	private boolean[] teamAvailable;
	int helpScroll;
	int menuIndex;
	String[] helpLines;
	String[] labels;
	boolean soundOn;
	/**
	 * Set by key 9 while the shoot skill is held; every own kick is a power shot until the goal
	 * banner is painted, which clears this flag and the skill.
	 */
	boolean shootActive;
	boolean hasMoreHelp;

	/**
	 * Labels must be chosen before the canvas can paint, and the canvas must exist before the
	 * thread starts, since run repaints it on its first tick.
	 */
	public Soccer() {
		display = Display.getDisplay(this);
		random = new Random();
		soundOn = true;
		teamAvailable = new boolean[8];
		for (int i = 0; i < 8; i++)
			teamAvailable[i] = true;

		logoImage = loadImage("iscreen.png");
		loadSounds();
		if (locale.compareTo("zh-TW") == 0) {
			labels = labelsZhTw;
			helpLines = helpLinesZhTw;
			titleImage = loadImage("title_tw.png");
		} else if (locale.compareTo("zh-CN") == 0) {
			labels = labelsZhCn;
			helpLines = helpLinesZhCn;
			titleImage = loadImage("title_cn.png");
		} else {
			labels = labelsEn;
			helpLines = helpLinesEn;
			titleImage = loadImage("title_en.png");
		}
		canvas = new Canvas() {

			// Handles presses per scene: any key leaves the title for the menu, the select screen
			// moves the cursor in its two columns, play sets held-key flags and triggers skills,
			// and the menu, help and about screens navigate. Other scenes ignore keys.
			protected synchronized void keyPressed(int keyCode) {
				switch (scene) {
				default:
					break;

				case 2:
					stopBgm();
					setScene(13);
					break;

				case 3:
					if (keyCode == KEY_SELECT) {
						// A team picked here starts a new game, so the tournament starts over as
						// on the title.
						stage = 1;
						autoNewGame = false;
						for (int i = 0; i < 8; i++)
							teamAvailable[i] = true;
						pickOpponentTeam();
					} else if (keyCode == KEY_NUM0) {
						setScene(13);
					} else {
						// Up and down step through team numbers, crossing columns between 4 and 5;
						// left and right jump 4 teams to the other column. Each move restarts the
						// blink so the new choice shows frame 0 first.
						if (keyCode == KEY_UP) {
							if (selectedTeam > 1) {
								selectedTeam--;
								blinkPhase = 0;
								frameTick = 0;
								canvas.repaint();
							}
						} else if (keyCode == KEY_DOWN) {
							if (selectedTeam < 8) {
								selectedTeam++;
								blinkPhase = 0;
								frameTick = 0;
								canvas.repaint();
							}
						} else if (keyCode == KEY_LEFT) {
							if (selectedTeam > 4) {
								selectedTeam -= 4;
								blinkPhase = 0;
								frameTick = 0;
								canvas.repaint();
							}
						} else if (keyCode == KEY_RIGHT) {
							if (selectedTeam < 5) {
								selectedTeam += 4;
								blinkPhase = 0;
								frameTick = 0;
								canvas.repaint();
							}
						}
					}
					break;

				case 6:
					// Key 0 leaves play for the menu and marks the game as started, which enables
					// Resume.
					if (keyCode == KEY_NUM0) {
						gameStarted = true;
						setScene(13);
						break;
					}
					if (keyCode == KEY_STAR) {
						soundOn = !soundOn;
						break;
					}
					if (keyCode == KEY_NUM7) {
						if (!inputLocked)
							if (hasVanishSkill)
								ownShield = true;
						break;
					}
					if (keyCode == KEY_NUM8) {
						if (!inputLocked)
							if (hasFreezeSkill)
								freezeActive = true;
						break;
					}
					// Key 9 also presses kick, so the power shot fires at once; releasing 9 clears
					// the kick.
					if (keyCode == KEY_NUM9) {
						if (!inputLocked)
							if (hasShootSkill) {
								shootActive = true;
								kickHeld = true;
							}
						break;
					}
					switch (keyCode) {
					case KEY_DOWN:
					case KEY_NUM5:
					case KEY_NUM6:
						if (!inputLocked)
							kickHeld = true;
						break;

					case KEY_RIGHT:
					case KEY_NUM4:
						if (!inputLocked)
							moveRight = true;
						break;

					case KEY_LEFT:
					case KEY_NUM3:
						if (!inputLocked)
							moveLeft = true;
						break;

					case KEY_UP:
					case KEY_NUM1:
					case KEY_NUM2:
						if (!inputLocked)
							jumpHeld = true;
						break;
					}
					break;

				case 13:
					if (keyCode == KEY_SELECT) {
						if (menuIndex == 0)
							setScene(3);
						else if (menuIndex == 1)
							setScene(6);
						else if (menuIndex == 2) {
							soundOn = !soundOn;
							repaint();
						} else if (menuIndex == 3)
							setScene(14);
						else if (menuIndex == 4)
							setScene(15);
						else if (menuIndex == 5)
							quitGame();
					} else if (keyCode == KEY_UP) {
						// Row 1 (Resume) is skipped while no game has started, and wrap-around
						// keeps the index within 0..5.
						menuIndex--;
						if (menuIndex == 1 && !gameStarted)
							menuIndex--;
						if (menuIndex < 0)
							menuIndex = 5;
						canvas.repaint();
					} else if (keyCode == KEY_DOWN) {
						menuIndex++;
						if (menuIndex == 1 && !gameStarted)
							menuIndex++;
						if (menuIndex > 5)
							menuIndex = 0;
						canvas.repaint();
					}
					break;

				case 14:
					if (keyCode == KEY_NUM0 || keyCode == KEY_SELECT) {
						setScene(13);
					} else if (keyCode == KEY_UP) {
						if (helpScroll > 0) {
							helpScroll--;
							canvas.repaint();
						}
					} else if (keyCode == KEY_DOWN && helpScroll < helpLines.length - 1 && hasMoreHelp) {
						helpScroll++;
						canvas.repaint();
					}
					break;

				case 15:
					if (keyCode == KEY_NUM0 || keyCode == KEY_SELECT)
						setScene(13);
					break;
				}
			}

			// Not limited to any scene; releasing 9 clears kickHeld even while input is locked,
			// and the other keys mirror the play bindings of keyPressed.
			protected synchronized void keyReleased(int keyCode) {
				if (keyCode == KEY_NUM9) {
					kickHeld = false;
					return;
				}
				switch (keyCode) {
				default:
					break;

				case KEY_DOWN:
				case KEY_NUM5:
				case KEY_NUM6:
					if (!inputLocked)
						kickHeld = false;
					break;

				case KEY_RIGHT:
				case KEY_NUM4:
					if (!inputLocked)
						moveRight = false;
					break;

				case KEY_LEFT:
				case KEY_NUM3:
					if (!inputLocked)
						moveLeft = false;
					break;

				case KEY_UP:
				case KEY_NUM1:
				case KEY_NUM2:
					if (!inputLocked)
						jumpHeld = false;
					break;
				}
			}

			// Stores g into the shared graphics field first; every draw helper writes through it,
			// so they must run only from here.
			public void paint(Graphics g) {
				graphics = g;
				switch (scene) {
				case 0:
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
					drawImage(logoImage, 64, 8, 17);
					Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					int height = font.getHeight();
					graphics.setFont(font);
					graphics.setColor(0);
					graphics.drawString(labels[1], 64, SCREEN_H - height, 17);
					graphics.drawString(labels[3], 64, 57 + 17, 17);
					break;

				case 1:
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
					drawImage(logoImage, 64, 8, 17);
					Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					int height2 = font2.getHeight();
					graphics.setFont(font2);
					graphics.setColor(0);
					graphics.drawString(labels[3], 64, 75, 17);
					graphics.drawString(labels[1], 64, SCREEN_H - height2, 17);
					graphics.drawRect(14, 95, 101, 6);
					graphics.setColor(74, 140, 251);
					graphics.fillRect(15, 96, loadedCount * 100 / 20, 5);
					break;

				case 2:
					drawImage(titleImage, 64, 64, 3);
					graphics.setColor(248, 248, 50);
					// Anchor 36 is BOTTOM|LEFT; the text is drawn twice one pixel apart, yellow
					// then black.
					graphics.drawString(labels[4], 2, 113, 36);
					graphics.setColor(0);
					graphics.drawString(labels[4], 3, 114, 36);
					break;

				case 3:
					drawTeamSelect();
					break;

				case 4:
					drawField();
					drawHud();
					drawSprite(sprites[9], 31, 77, 0, 13 * (selectedTeam - 1), 21, 13);
					drawSprite(sprites[9], 76, 77, 0, 13 * (opponentTeam - 1), 21, 13);
					drawOutlinedText("Vs.", 64, 79, 17);
					break;

				case 5:
					drawField();
					drawHud();
					// sprites[19] holds 60×60 cells, one per countdown value, placed with their
					// centre at (64, 64).
					drawSprite(sprites[19], 34, 34, 60 * countdown, 0, 60, 60);
					break;

				case 6:
					drawField();
					drawHud();
					break;

				case 7:
					drawField();
					drawHud();
					// Painting the goal banner uses up an active shoot skill, so one power-shot
					// goal consumes it.
					if (shootActive) {
						shootActive = false;
						hasShootSkill = false;
					}
					// sprites[1] is a strip of 85×21 banners selected by row offset: 0 for either
					// goal, 21 for a draw, 42 for a win, 63 for a loss.
					drawSprite(sprites[1], 21, 72, 0, 0, 85, 21);
					break;

				case 8:
					drawField();
					drawHud();
					drawSprite(sprites[1], 21, 72, 0, 0, 85, 21);
					break;

				case 12:
					drawField();
					drawHud();
					drawSprite(sprites[1], 21, 72, 0, 21, 85, 21);
					break;

				case 9:
					drawField();
					drawHud();
					drawSprite(sprites[1], 21, 93 - frameTick, 0, 63, 85, 21);
					break;

				case 10:
					drawField();
					drawHud();
					drawSprite(sprites[1], 21, 72, 0, 42, 85, 21);
					break;

				case 11:
					drawField();
					drawHud();
					drawImage(championImage, 64, 64, 3);
					break;

				case 13:
					drawMenu();
					break;

				case 14:
					drawHelpScreen();
					break;

				case 15:
					drawAboutScreen();
					break;
				}
			}

		};
		// Full-screen mode is set before the thread starts; scene 0 makes run begin with the
		// splash.
		canvas.setFullScreenMode(true);
		scene = 0;
		(new Thread(this)).start();
	}

}
