import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose static fields hold the world, player and story state; handleKey turns an
 * interaction key into dialogue, progress changes and tile edits.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	public SaveData saveData;
	public static TileMap tileMap;
	public static MovingSprite player;
	public static Image backgroundImage;
	public static Image tilesImage;
	public static Image spritesImage;
	public static Image fontImage;
	public static Image frameImage;
	public static String[] messageLines;
	public static int progress;
	public static int noticeTimer;
	public static int stage;
	public static int noticeId;
	public static int questStep;
	public static boolean interactionHandled;
	public static boolean specialEvent;
	public static int[] savedLowStats;
	public static int[] savedHighStats;
	/**
	 * Every grant in handleKey is skipped once a count reaches 99, so counts stay at or below 99.
	 */
	public static int[] itemCounts;
	public static int[] eventStates;

	/**
	 * Dispatches on stage first, then on key. An unmatched key returns before the shared tail, so
	 * it plays no sound and leaves interactionHandled unset. Branches that return early after
	 * setting interactionHandled also skip muteAll and the sound.
	 */
	public static void handleKey(int key)
	{
		// Set before the key is checked, so stages 1 to 3 request movement even when the key is
		// then ignored.
		if (stage == 1) {
			player.moveRequested = true;
			if (key == 5) {
				if (player.x < 64) {
					loadDialogue(100);
					specialEvent = true;
					// Stats are stored before the special event so they can be read back
					// afterwards; the same four reads appear at each specialEvent trigger that
					// stores them.
					savedLowStats[0] = getStatValue(5);
					savedLowStats[1] = getStatValue(6);
					savedHighStats[0] = getStatValue(15);
					savedHighStats[1] = getStatValue(16);
				} else if (player.y < 128) {
					if (questStep == 10)
						questStep++;
					loadDialogue(101);
				} else {
					loadDialogue(108);
				}
			} else if (key == 6) {
				if (player.x < 48) {
					if (questStep == 6)
						questStep = 7;
					else if (questStep == 7)
						questStep = 8;
					else if (questStep == 8)
						questStep = 9;
					specialEvent = true;
					loadDialogue(105);
				}
				else if (player.x > 192) {
					// questStep advances one step per visit and only from the listed values: 0 to
					// 1 here, 1 to 6 at the stage 3 key 6 spot, 6 to 9 on the left here, then 9 to
					// 10, 10 to 11 (key 5), 11 to 12.
					if (questStep == 0)
						questStep = 1;
					else if (questStep == 9)
						questStep = 10;
					else if (questStep == 11)
						questStep = 12;
					// eventStates[0] makes the item grant happen once; a full count skips it
					// without using up the flag.
					if (eventStates[0] == 0 && itemCounts[0] != 99) {
						noticeTimer = 15; noticeId = 1;
						loadDialogue(106);
						eventStates[0]++; itemCounts[0]++;
					} else
						if (questStep == 12)
							loadDialogue(150);
						else
							loadDialogue(110);
				}
				else if (player.x > 158 && player.y < 64) {
					loadDialogue(103);
					// Runs after loadDialogue, so it replaces that dialogue's first line.
					messageLines[0] = "Fellham Guard";
				}
				else if (player.x > 80 && player.y < 64)
					loadDialogue(103);
				else
					loadDialogue(107);
			} else if (key == 7) {
				if (player.x < 160) {
					progress = 2;
					tileMap.tileIds[1][9] = 0; tileMap.tileIds[1][10] = 0;
					loadDialogue(109);
				} else
					loadDialogue(102);
			} else
				return;
		} else if (stage == 2) {
			player.moveRequested = true;
			if (key == 7) {
				loadDialogue(114);
			} else if (key == 6) {
				int kk = 0;
				if (progress < 3) {
					kk = 112;
				}
				else {
					progress = 4;
					tileMap.tileIds[3][3] = 4;
					kk = 113;
				}
				loadDialogue(kk);
				interactionHandled = true;
				return;
			} else if (key == 3) {
				loadDialogue(111);
			} else if (key == 8) {
				if (player.x < 96 && player.y > 384)
					loadDialogue(117);
				else if (player.y < 208) {
					loadDialogue(118);
					if (itemCounts[7] != 99 && eventStates[1] == 0) {
						noticeTimer = 15; noticeId = 2; itemCounts[7]++; eventStates[1]++;
					}
				}
				else if (player.x > 272)
					loadDialogue(119);
			} else if (key == 2) {
				int kk = 0;
				if (player.x >= 416 && player.y >= 388 && progress < 3) {
					progress = 3;
					kk = 116;
				}
				else
					kk = 115;
				loadDialogue(kk);
			} else
				return;
		}
		else if (stage == 3) {
			player.moveRequested = true;
			if (key == 8) {
				if (player.x > 352) {
					specialEvent = true;
					loadDialogue(120);
					savedLowStats[0] = getStatValue(5);
					savedLowStats[1] = getStatValue(6);
					savedHighStats[0] = getStatValue(15);
					savedHighStats[1] = getStatValue(16);
				} else if (player.x < 200) {
					if (progress == 5) {
						loadDialogue(124);
						progress++;
					}
					else if (progress == 21) {
						loadDialogue(125);
						progress++;
						tileMap.tileIds[4][25] = 0;
					}
					else {
						if (progress < 21)
							loadDialogue(124);
						else
							loadDialogue(125);
					}
				}
			}
			else if (key == 7) {
				int kkk = 0;
				if (player.x > 640) {
					kkk = 127;
				} else {
					if (player.y < 208) {
						kkk = 126;
					} else {
						// eventStates[2] runs 0 to 1 (key 6), 1 to 2 (here), 2 to 3 (key 4 area),
						// 3 to 4 with the item grant (key 6). At 3 with a full count it stays at
						// 3.
						if (eventStates[2] == 1)
							eventStates[2]++;
						kkk = 128;
					}
				}
				loadDialogue(kkk);
			}
			else if (key == 6) {
				if (player.x < 256) {
					if (eventStates[2] == 0) {
						loadDialogue(122);
						eventStates[2]++;
					} else
						if (itemCounts[8] != 99 && eventStates[2] == 3) {
							noticeTimer = 15;
							noticeId = 3;
							loadDialogue(123);
							eventStates[2]++;
							itemCounts[8]++;
						} else if (eventStates[2] >= 3) {
							loadDialogue(123);
						} else
							loadDialogue(122);
				}
				else {
					loadDialogue(121);
					if (questStep == 1)
						questStep = 2;
					else if (questStep == 2)
						questStep = 3;
					else if (questStep == 3)
						questStep = 4;
					else if (questStep == 4)
						questStep = 5;
					else if (questStep == 5)
						questStep = 6;
				}
			}
			else if (key == 4) {
				if (player.y > 256 && player.y < 400 && player.x > 256 && player.x < 384) {
					if (eventStates[2] == 2) {
						loadDialogue(130);
						messageLines[0] = "  ";
						noticeTimer = 15;
						noticeId = 5;
						eventStates[2]++;
					}
					else
						loadDialogue(130);
				}
				else
					return;
			}
			else if (key == 2) {
				// progress 6 to 21 records which of the four x columns were reached, in any order.
				// For example 6, then column 0 gives 7, column 1 gives 11, column 2 gives 17,
				// column 3 gives 21. A column already counted leaves progress unchanged.
				int prevLevel = progress;
				// The next progress value depends on the current one and on which column was reached
				int levelChange = prevLevel;
				if (player.x < 144) {
					if (prevLevel == 6)
						levelChange = 7;
					else if (prevLevel == 8)
						levelChange = 11;
					else if (prevLevel == 9)
						levelChange = 12;
					else if (prevLevel == 10)
						levelChange = 13;
					else if (prevLevel == 15)
						levelChange = 17;
					else if (prevLevel == 14)
						levelChange = 18;
					else if (prevLevel == 16)
						levelChange = 19;
					else if (prevLevel == 20)
						levelChange = 21;
				}
				else if (player.x < 512) {
					if (prevLevel == 6)
						levelChange = 8;
					else if (prevLevel == 7)
						levelChange = 11;
					else if (prevLevel == 9)
						levelChange = 15;
					else if (prevLevel == 10)
						levelChange = 14;
					else if (prevLevel == 12)
						levelChange = 17;
					else if (prevLevel == 13)
						levelChange = 18;
					else if (prevLevel == 16)
						levelChange = 20;
					else if (prevLevel == 19)
						levelChange = 21;
				}
				else if (player.x < 640) {
					if (prevLevel == 6)
						levelChange = 9;
					else if (prevLevel == 7)
						levelChange = 12;
					else if (prevLevel == 8)
						levelChange = 15;
					else if (prevLevel == 10)
						levelChange = 16;
					else if (prevLevel == 11)
						levelChange = 17;
					else if (prevLevel == 13)
						levelChange = 19;
					else if (prevLevel == 14)
						levelChange = 20;
					else if (prevLevel == 18)
						levelChange = 21;
				}
				else {
					if (prevLevel == 6)
						levelChange = 10;
					else if (prevLevel == 7)
						levelChange = 13;
					else if (prevLevel == 8)
						levelChange = 14;
					else if (prevLevel == 9)
						levelChange = 16;
					else if (prevLevel == 11)
						levelChange = 18;
					else if (prevLevel == 12)
						levelChange = 19;
					else if (prevLevel == 15)
						levelChange = 20;
					else if (prevLevel == 17)
						levelChange = 21;
				}
				// The notice shows only when a new column was counted.
				if (levelChange != prevLevel) {
					noticeTimer = 15;
					noticeId = 4;
					progress = levelChange;
				}
				loadDialogue(129);
			}
			else
				return;
		}
		else if (stage == 4) {
			if (key == 5)
				loadDialogue(134);
			else if (key == 6) {
				// Fires once: the tiles open only on the step from 22 to 23.
				if (progress == 22) {
					tileMap.tileIds[23][6] = 0; tileMap.tileIds[23][7] = 0;
					progress++;
				}
				loadDialogue(131);
			}
			else if (key == 7) {
				int yy = 0;
				if (player.x < 200) {
					if (progress == 28)
						yy = 133;
					else
						yy = 136;
				}
				else {
					specialEvent = true;
					yy = 132;
				}
				loadDialogue(yy);
				interactionHandled = true;
				return;
			}
			else if (key == 8)
				loadDialogue(135);
			else
				return;
		}
		else if (stage == 5) {
			if (key == 7) {
				if (player.y > 200)
					loadDialogue(137);
				else {
					if (player.x < 304)
						loadDialogue(138);
					else {
						loadDialogue(139);
						savedLowStats[0] = getStatValue(5);
						savedLowStats[1] = getStatValue(6);
						savedHighStats[0] = getStatValue(15);
						savedHighStats[1] = getStatValue(16);
						specialEvent = true;
					}
				}
			}
			else if (key == 6)
				loadDialogue(140);
			else
				return;
		}
		else if (stage == 6) {
			if (key == 15) {
				if (progress <= 30)
					loadDialogue(141);
				else
					loadDialogue(142);
			}
			else if (key == 14) {
				loadDialogue(143);
				specialEvent = true;
				interactionHandled = true;
				savedLowStats[0] = getStatValue(5);
				savedLowStats[1] = getStatValue(6);
				savedHighStats[0] = getStatValue(15);
				savedHighStats[1] = getStatValue(16);
				return;
			}
			else if (key == 6) {
				loadDialogue(144);
				if (player.y > 374) {
					// Each y band advances progress only from one exact odd value and places tile
					// 5, so the bands must be reached in progress order.
					if (progress == 31) {
						progress = 32;
						tileMap.tileIds[24][22] = 5;
					}
				}
				else if (player.y >= 310) {
					if (progress <= 44) {
						// Replaces the whole text that loadDialogue(144) set.
						messageLines = new String[]{"     ", "Foolish Mortal!", "Time be back!", "Monters revive!"};
					}
				}
				else if (player.y >= 230) {
					if (player.x > 352) {
						if (progress == 35) {
							progress = 36;
							tileMap.tileIds[13][20] = 5;
						}
					}
					else {
						if (progress == 33) {
							progress = 34;
							tileMap.tileIds[24][26] = 5;
						}
					}
				}
				else if (player.y > 54) {
					if (progress == 41) {
						progress = 42;
						tileMap.tileIds[24][15] = 5;
					}
				}
				else if (progress == 39) {
					progress = 40;
					tileMap.tileIds[13][27] = 5;
				}
			}
			else if (key == 5)
				loadDialogue(145);
			else if (key == 8)
				loadDialogue(146);
			else
				return;
		}
		else if (stage == 7) {
			if (key == 4 || key == 5) {
				boolean phase = false;
				// Only exact positions count. Some pairs write 7 and 0 to the same tile, so the
				// two spots switch it back and forth. Any other position returns with no dialogue
				// or sound.
				if (player.x == 240 && player.y == 422) {
					phase = true; tileMap.tileIds[23][24] = 7;
				}
				else if (player.x == 272 && player.y == 422) {
					phase = true; tileMap.tileIds[23][24] = 0;
				}
				else if (player.x == 368 && player.y == 374) {
					phase = true; tileMap.tileIds[26][26] = 0;
				}
				else if (player.x == 432 && player.y == 374){
					phase = true; tileMap.tileIds[20][18] = 0;
				}
				else if (player.x == 432 && player.y == 294){
					phase = true; tileMap.tileIds[12][19] = 0;
				}
				else if (player.x == 416 && player.y == 86){
					phase = true; tileMap.tileIds[23][28] = 0;
				}
				else if (player.x == 48 && player.y == 86){
					phase = true; tileMap.tileIds[17][15] = 7;
				}
				else if (player.x == 80 && player.y == 86){
					phase = true; tileMap.tileIds[17][15] = 0;
				}
				else if (player.x == 48 && player.y == 150){
					phase = true; tileMap.tileIds[12][11] = 0;
				}
				else if (player.x == 80 && player.y == 150){
					phase = true; tileMap.tileIds[12][11] = 7;
				}
				else if (player.x == 192 && player.y == 198){
					phase = true; tileMap.tileIds[13][4] = 0;
				}
				else if (player.x == 192 && player.y == 86){
					phase = true; tileMap.tileIds[13][4] = 7;
				}
				else if (player.x == 32 && player.y == 214){
					phase = true; tileMap.tileIds[12][15] = 7;
				}
				else if (player.x == 384 && player.y == 246){
					phase = true; tileMap.tileIds[12][15] = 0;
				}
				else if (player.x == 288 && player.y == 86){
					phase = true; tileMap.tileIds[5][27] = 0;
				}
				if (phase) {
					loadDialogue(144);
				}
				else
					return;
			}
			else if (key == 8) {
				// Dialogue 147 is shown unless the matching step below replaces it with 148.
				loadDialogue(147);
					// The x bands are tested in order, so x <= 80 is split by y before the wider
					// bands apply. The steps run from progress 45 to 53, each in one fixed band.
					if (player.x <= 80 && player.y > 262) {
						if (progress == 48) {
							tileMap.tileIds[21][4] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 80 && player.y > 134) {
						if (progress == 46) {
							tileMap.tileIds[10][4] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 80) {
						if (progress == 45) {
							tileMap.tileIds[6][4] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 160) {
						if (progress == 49){
							tileMap.tileIds[26][9] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 192) {
						if (progress == 53) {
							loadDialogue(148);
							tileMap.tileIds[6][11] = 11;
							// The last step also clears [9][15].
							tileMap.tileIds[9][15] = 0;
							progress++;
						}
					}
					else if (player.x <= 224 ) {
						if (progress == 47){
							tileMap.tileIds[24][13] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 272) {
						if (progress == 50){
							tileMap.tileIds[27][16] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else if (player.x <= 320) {
						if (progress == 51){
							tileMap.tileIds[6][19] = 11;
							loadDialogue(148);
							progress++;
						}
					}
					else {
						if (progress == 52){
							tileMap.tileIds[21][24] = 11;
							loadDialogue(148);
							progress++;
						}
					}
				}
			else if (key == 9) {
				loadDialogue(149);
			}
			else
				return;
		}
		else
			return;
		// Shared tail for every handled key that did not return early.
		interactionHandled = true;
		muteAll();
		playSound(2);
	}

}
