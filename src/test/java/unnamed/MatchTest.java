/*
 * Drives whole matches through the Phone harness, pressing keys and stepping frames, and checks
 * the canvas's screens and messages against the CardEngine state behind them. Each test seeds
 * CardGameCanvas.random before the key that deals, so the named seeds give deals with known calls.
 * humanPlays lets a probe engine choose a legal play for seat 0 and enters it with cursor keys.
 * playRound repeats it, stepping frames in between, until the round's scoring screen is pending.
 * The menu test resets the static sound and vibration settings it changes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import org.junit.Test;

public class MatchTest {
  // Deals with a known outcome: nobody calls; a computer calls and the human may counter-call.
  static final int NO_CALL = 19, PARTNER_CALLS_HUMAN_HOLDS_JOKER_PAIR = 4, COUNTER_TWO_SUITS = 46;

  /** Starts a match from the opponents screen with a known shuffle. */
  static Phone start(long seed) {
    Phone p = opponents();
    // The seed is set after the opponents screen is up but before KEY_5, so the shuffle that KEY_5
    // starts draws from it.
    CardGameCanvas.random = new Random(seed);
    return p.press(KEY_5).until(12, 2);
  }

  /** Starts a match with a known shuffle, and deals it. */
  static Phone deal(long seed) {
    Phone p = start(seed);
    // Steps at most 100 frames while the screen stays 12, so a deal that never ends fails a later
    // assert instead of hanging.
    for (int i = 0; i < 100 && p.game.screen == 12; i++)
      p.frames(1);
    return p;
  }

  /**
   * A selected card is stored negated, so it still counts here.
   */
  static int cards(short[] states) {
    int n = 0;
    for (int i = 0; i < states.length; i++)
      n += states[i] != 0 ? 1 : 0;
    return n;
  }

  static int points(CardEngine e, int[] row) {
    int[] deck = new int[96];
    CardEngineTest.count(e, row, deck);
    int p = 0;
    // Codes 64 and up are jokers and score nothing; rank 4 scores 5 and ranks 9 and 12 score 10,
    // counted apart from the engine's pointsOf.
    for (int c = 0; c < 64; c++)
      p += deck[c] * ((c & 15) == 4 ? 5 : (c & 15) == 9 || (c & 15) == 12 ? 10 : 0);
    return p;
  }

  static boolean humansTurn(Phone p) {
    return p.game.screen == 14 && p.game.pendingScreen < 0 && (Integer) p.get("roundPhase") == 0;
  }

  /** The human marks the cards a computer seat would play in its place, and plays them with 5. */
  static void humanPlays(Phone p) {
    CardEngine e = p.engine();
    // A fresh engine with the same bid and trump suit chooses seat 0's play; it needs the human's
    // hand and the plays of seats 1 to 3, since playAiCard reads the lead from playedCards[(0 -
    // step) & 3].
    CardEngine probe = CardEngineTest.engine(e.bid, e.trumpSuit);
    probe.tableCards[0] = e.tableCards[0].clone();
    for (int s = 1; s < 4; s++)
      probe.playedCards[s] = e.playedCards[s].clone();
    probe.playAiCard(0, (Byte) p.get("phaseStep"));
    // The chosen cards become the probe's whole hand with nothing laid down, so startPlay lists
    // them in the display order the real hand uses.
    probe.tableCards[0] = probe.playedCards[0];
    probe.playedCards[0] = new int[5];
    probe.startPlay();
    // The list ends at the first 0 slot; a play fills at most 25 of the 33 slots.
    for (int i = 0; probe.cardStates[i] != 0; i++) {
      int slot = 0;
      // Finds the first slot with this code; key 2 negates a selected slot, so a second copy of
      // the same card is found at the next slot.
      while (e.cardStates[slot] != probe.cardStates[i])
        slot++;
      while ((Integer) p.get("cursor") != slot)
        p.press((Integer) p.get("cursor") < slot ? KEY_6 : KEY_4);
      p.press(KEY_2);
    }
    p.press(KEY_5);
    // 20 is the message a play against the rules brings, as the turn-order test checks.
    assertNotEquals(20, p.game.pendingMessage);
  }

  /** Plays until the last trick is over; the round's scoring comes with the next frame. */
  static void playRound(Phone p) {
    CardEngine e = p.engine();
    // Each pass either enters the human's play or steps one frame; the cap of 3000 ends a stuck
    // round, and the assert below then fails it.
    for (int i = 0; i < 3000 && p.game.pendingScreen != 9; i++) {
      int left = e.cardsLeft;
      if (humansTurn(p))
        humanPlays(p);
      else
        p.frames(1);
      // Whenever cardsLeft changes and stays above 0, every seat must hold exactly that many
      // cards.
      if (e.cardsLeft != left && e.cardsLeft > 0) {
        for (int s = 0; s < 4; s++)
          assertEquals(e.cardsLeft, CardEngineTest.count(e, e.tableCards[s], new int[96]));
      }
    }
    assertEquals(9, p.game.pendingScreen);
  }

  @Test
  public void fiveOnTheOpponentsScreenDealsTheFirstRound() {
    Phone p = opponents().press(KEY_5).until(12, 2);
    CardEngine e = p.engine();
    assertEquals(0, cards(e.cardStates));
    p.frames(3);
    assertEquals(1, cards(e.cardStates));
    // The human's slots fill in deckOrder's random order; once all 25 are filled they match
    // deckCards, which dealCards laid out in display order.
    p.frames(72);
    // The 25 cards stand in their sorted places.
    assertArrayEquals(e.deckCards, java.util.Arrays.copyOf(e.cardStates, 25));
  }

  @Test
  public void aComputerCallIsAnnouncedAndTheHumanCallsWithAJokerAndALevelCard() {
    Phone p = start(0);
    CardEngine e = p.engine();
    // Waits up to 300 frames for a computer seat to call; the announcement follows one frame later
    // as message 4.
    for (int i = 0; i < 300 && e.callSeat < 0; i++)
      p.frames(1);
    p.frames(1);
    assertEquals(4, p.game.pendingMessage);
    // The text is the caller's seat name, indexed by callSeat - 1 for seats 1 to 3, then the trump
    // suit's name.
    assertEquals(new String[] {"下家", "对家", "上家"}[e.callSeat - 1]
        + new String[] {"方片", "梅花", "红桃", "黑桃"}[e.trumpSuit], p.get("inputBuffer").toString());

    // No computer calls in this deal; the human's first level card and joker open the marks.
    p = start(NO_CALL);
    e = p.engine();
    // Rewrites the human's cards before they are dealt, since updateHand deals from deckCards: 12
    // suit-4 jokers, then 13 cards of suit 3 and rank 1, the level rank at bid 2.
    for (int i = 0; i < 25; i++)
      e.deckCards[i] = (short) (i < 12 ? CardEngineTest.SMALL : 3 << 4 | 1);
    for (int i = 0; i < 300 && (Integer) p.get("menuCursor") < 0; i++)
      p.frames(1);
    // The marks open on the spade mark.
    assertEquals(1, p.get("menuCursor"));
    // On the spade mark, KEY_5 makes seat 0 the caller with suit 3 as trump.
    p.press(KEY_5);
    assertEquals(0, e.callSeat);
    assertEquals(3, e.trumpSuit);
    p.frames(1);
    assertEquals("本家黑桃", p.get("inputBuffer").toString());
  }

  @Test
  public void aDealWithNoCallIsDealtAgainOnAnyKey() {
    Phone p = deal(NO_CALL);
    // KEY_4 stands for any key and brings the deal back to screen 12.
    assertEquals(13, p.game.screen);
    p.press(KEY_4).until(12, 2);
  }

  @Test
  public void theHumanTakesTheCallOverWithAPairOrPasses() {
    Phone p = deal(COUNTER_TWO_SUITS);
    assertEquals(18, p.game.screen);
    CardEngine e = p.engine();
    int caller = e.callSeat;
    // With a computer call standing the cursor starts at 4; KEY_4 moves it to 3.
    assertEquals(4, p.get("menuCursor"));
    p.press(KEY_4);
    assertEquals(3, p.get("menuCursor"));
    // KEY_6, KEY_4 and KEY_5 take the call for suit 1, making the human both caller and dealer.
    p.press(KEY_6, KEY_4, KEY_5).frames(2);
    assertEquals(0, e.callSeat);
    assertEquals(1, e.trumpSuit);
    assertEquals(0, e.dealer);
    assertEquals(7, p.game.screen);

    // Passing leaves the call; the computer dealer buries 8 cards by itself.
    p = deal(COUNTER_TWO_SUITS).press(RIGHT).frames(3);
    e = p.engine();
    // After RIGHT passes, the computer caller deals and buries at once; its hand plus what it has
    // already played still makes 25.
    assertEquals(caller, e.dealer);
    assertEquals(14, p.game.screen);
    assertEquals(8, CardEngineTest.count(e, e.tableCards[4], new int[96]));
    assertEquals(25, CardEngineTest.count(e, e.tableCards[caller], new int[96])
        + e.playedCount(caller));
  }

  @Test
  public void theHumanDealerBuriesExactlyEightCards() {
    Phone p = deal(PARTNER_CALLS_HUMAN_HOLDS_JOKER_PAIR).press(KEY_5).until(7, 3);
    CardEngine e = p.engine();
    // The human dealer sees 33 cards: its 25 and the 8 bottom cards.
    assertEquals(33, cards(e.cardStates));
    int[] hand = e.tableCards[0].clone();
    p.press(KEY_4).frames(1);
    assertEquals(32, p.get("cursor"));
    // KEY_6 goes back to slot 0; a single selected card is not 8, so KEY_5 is refused with message
    // 10.
    p.press(KEY_6, KEY_2, KEY_5);
    assertEquals(10, p.game.pendingMessage);
    assertTrue(e.cardStates[0] < 0);
    p.press(KEY_8);
    assertTrue(e.cardStates[0] > 0);
    short[] buried = new short[8];
    // Selects slots 0 to 7 and records their codes, the lowest in display order.
    for (int i = 0; i < 8; i++) {
      buried[i] = e.cardStates[i];
      p.press(KEY_2, KEY_6);
    }
    p.press(KEY_5).until(14, 3);
    assertEquals(25, cards(e.cardStates));
    assertEquals(25, e.cardsLeft);
    CardEngine probe = CardEngineTest.engine(e.bid, e.trumpSuit);
    probe.tableCards[0] = e.tableCards[4];
    probe.startPlay();
    assertArrayEquals(buried, java.util.Arrays.copyOf(probe.cardStates, 8));
    // No card is lost or doubled: the new hand and the bottom together give back the 33-card hand.
    for (int w = 0; w < 5; w++)
      assertEquals(hand[w], e.tableCards[0][w] | e.tableCards[4][w]);
  }

  @Test
  public void seatsPlayInTurnAndAPlayAgainstTheRulesIsGivenBack() {
    Phone p = deal(PARTNER_CALLS_HUMAN_HOLDS_JOKER_PAIR).press(RIGHT).until(14, 3);
    CardEngine e = p.engine();
    // RIGHT passes; in this deal the partner, seat 2, deals and leads at once.
    assertEquals(2, e.dealer);
    // The dealer leads, the next seat plays after the pause.
    assertTrue(e.playedCount(2) > 0);
    assertEquals(21, p.game.pendingMessage);
    // Seat 3 waits 10 frames and plays on the 11th, as many cards as the lead.
    p.frames(10);
    assertEquals(0, e.playedCount(3));
    p.frames(1);
    assertEquals(e.trickSize, e.playedCount(3));
    for (int i = 0; i < 300 && !humansTurn(p); i++)
      p.frames(1);
    p.frames(1);
    assertEquals(14, p.game.pendingMessage);
    // The lowest and the highest card do not follow the led pair.
    int[] hand = e.tableCards[0].clone();
    long buzz = DeviceControl.vibraEnd;
    // KEY_2, KEY_4, KEY_2 select the cursor's card and the one before it; KEY_5 then tries them.
    p.press(KEY_2, KEY_4, KEY_2, KEY_5);
    assertEquals(20, p.game.pendingMessage);
    // The refused play buzzes, leaves the hand as it was and deselects every card.
    assertTrue(DeviceControl.vibraEnd > buzz);
    assertArrayEquals(hand, e.tableCards[0]);
    assertEquals(25, cards(e.cardStates));
    for (int i = 0; i < 25; i++)
      assertTrue(e.cardStates[i] > 0);
    humanPlays(p);
    assertEquals(25 - e.trickSize, cards(e.cardStates));
    assertEquals(e.trickSize, e.playedCount(0));
  }

  @Test
  public void aWholeRoundIsScoredAndTheNextDealtWithTheNewDealerAndLevel() {
    Phone p = deal(0).press(KEY_5).until(14, 3);
    CardEngine e = p.engine();
    int dealer = e.dealer;
    playRound(p);
    int before = e.points;
    int bottom = points(e, e.tableCards[4]);
    // Read before the scoring frame; the test takes roundPhase's low bit as the team of the last
    // trick's winner.
    boolean lastTrickTaken = ((Integer) p.get("roundPhase") & 1) != (dealer & 1);
    p.frames(1);
    assertEquals(9, p.game.screen);
    // The bottom counts double only when the team without the deal took the last trick.
    assertEquals(before + (lastTrickTaken ? 2 * bottom : 0), e.points);
    // Under 80 points the deal passes to the dealer's partner two seats on; at 80 or more to the
    // next seat.
    assertEquals((dealer + (e.points >= 80 ? 1 : 2)) % 4, e.dealer);
    byte[] levels = (byte[]) p.get("teamScores");
    assertEquals(levels[e.dealer & 1], e.bid);
    // Under 80 points the dealer's team climbs, so a level still at 2 needs 80 points.
    assertTrue(e.bid > 2 || e.points >= 80);
    p.press(KEY_5).until(12, 2);
    assertEquals(levels[e.dealer & 1], e.bid);
    assertEquals(0, e.points);
  }

  @Test
  public void theMenuDuringPlaySwitchesSoundAndVibrationAndLeavesTheTrickAsItWas() {
    Phone p = deal(PARTNER_CALLS_HUMAN_HOLDS_JOKER_PAIR).press(RIGHT).until(14, 3);
    for (int i = 0; i < 300 && !humansTurn(p); i++)
      p.frames(1);
    CardEngine e = p.engine();
    int[][] table = {e.playedCards[1].clone(), e.playedCards[2].clone(), e.playedCards[3].clone()};
    p.press(LEFT).frames(1);
    assertEquals(17, p.game.screen);
    int[] soundRow = new int[40 * 12];
    // A 40 by 12 patch at (44, 44) is captured before and after switching, to check that the menu
    // draws the change.
    p.image.getRGB(soundRow, 0, 40, 44, 44, 40, 12);
    try {
      // KEY_8 then KEY_5, twice, turn the volume to 0 and vibration off.
      p.press(KEY_8, KEY_5, KEY_8, KEY_5);
      assertEquals(0, SoundPlayer.volume);
      assertFalse(GameCanvas.vibrationEnabled);
      int[] muted = new int[40 * 12];
      p.image.getRGB(muted, 0, 40, 44, 44, 40, 12);
      assertFalse(java.util.Arrays.equals(soundRow, muted));
      // KEY_2 twice and KEY_5 go back to play with the human still to move and the plays of seats
      // 1 to 3 unchanged.
      p.press(KEY_2, KEY_2, KEY_5).frames(1);
      assertEquals(14, p.game.screen);
      assertTrue(humansTurn(p));
      assertArrayEquals(table, new int[][] {e.playedCards[1], e.playedCards[2], e.playedCards[3]});
      p.press(LEFT, KEY_8, KEY_8, KEY_8, KEY_5).frames(1);
      assertEquals(1, p.game.screen);
    } finally {
      // These statics outlive the test, so they are reset even when an assert fails.
      SoundPlayer.volume = SoundPlayer.DEFAULT_VOLUME;
      GameCanvas.vibrationEnabled = true;
    }
  }

  @Test
  public void aTeamPastAceWinsTheMatchAndTheNextMatchStartsAtTwo() {
    Phone p = deal(0).press(KEY_5);
    for (int i = 0; i < 300 && p.game.pendingScreen != 14; i++)
      p.frames(1);
    CardEngine e = p.engine();
    // The last trick: a plain card each, no points; the dealer's team climbs three levels past A.
    int plain = e.trumpSuit == 0 ? 1 : 0;
    for (int s = 0; s < 4; s++) {
      e.tableCards[s] = new int[5];
      // Bit 2(s + 4) gives seat s one card of rank s + 5; none is rank 4, 9 or 12, so the trick
      // scores nothing.
      e.tableCards[s][plain] = 1 << 2 * (s + 4);
    }
    e.tableCards[4] = new int[5];
    e.startPlay();
    // The empty bottom adds no points, and cardsLeft 1 makes this trick the last.
    e.cardsLeft = 1;
    int dealer = e.dealer;
    byte[] levels = (byte[]) p.get("teamScores");
    // Both teams stand at 14, where the level rank bid - 1 is 13, the ace.
    levels[0] = levels[1] = 14;
    playRound(p);
    p.frames(2);
    assertEquals(11, p.game.screen);
    assertEquals((dealer + 2) % 4, e.dealer);
    // KEY_5 leaves the match end for screen 1 with level 2, no dealer and both team levels back at
    // 2.
    p.press(KEY_5).frames(1);
    assertEquals(1, p.game.screen);
    assertEquals(2, e.bid);
    assertEquals(-1, e.dealer);
    assertArrayEquals(new byte[] {2, 2}, levels);
  }
}
