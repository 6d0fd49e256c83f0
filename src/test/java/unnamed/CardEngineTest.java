package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class CardEngineTest {
  static final int DIAMOND = 0, CLUB = 1, HEART = 2, SPADE = 3, SMALL = 4 << 4, BIG = 5 << 4;

  static int card(int suit, int rank) {
    return suit << 4 | rank;
  }

  /** An engine playing level bid with a trump suit (-1 none). */
  static CardEngine engine(int bid, int trump) {
    CardEngine e = new CardEngine();
    e.bid = bid;
    e.setBid(trump, -1);
    return e;
  }

  /** The five words of some cards, laid out as the engine's class comment says. */
  static int[] row(CardEngine e, int... cards) {
    int[] row = new int[5];
    for (int c : cards) {
      int word = c >> 4, bit = ((c & 15) - 1) * 2;
      if (word >= 4) {
        word = 4;
        bit = c == SMALL ? 10 : 12;
      } else if ((c & 15) == e.bid - 1) {
        bit = word == e.trumpSuit ? 8 : word * 2;
        word = 4;
      }
      row[word] |= (row[word] >> bit & 1) == 0 ? 1 << bit : 2 << bit;
    }
    return row;
  }

  /** Lays the four plays of a trick on the table, the leader's first. */
  static int winner(CardEngine e, int leader, int[]... plays) {
    for (int i = 0; i < 4; i++)
      e.playedCards[(leader + i) & 3] = row(e, plays[i]);
    return e.trickWinner(leader);
  }

  /** Whether the human may play these cards from that hand, after the lead. */
  static boolean follows(CardEngine e, int[] hand, int[] lead, int... play) {
    e.tableCards[0] = row(e, hand);
    e.playedCards[3] = row(e, lead);
    e.playedCards[0] = row(e, play);
    return e.canPlay(1);
  }

  static boolean leads(CardEngine e, int... play) {
    e.playedCards[0] = row(e, play);
    return e.canPlay(0);
  }

  @Test
  public void trumpsRankJokersThenLevelCardsThenTheTrumpSuit() {
    // Level 5 (rank 4), spades trump.
    CardEngine e = engine(5, SPADE);
    int aceOfSpades = card(SPADE, 13), fiveOfHearts = card(HEART, 4);
    assertEquals(1, winner(e, 0, new int[] {aceOfSpades}, new int[] {fiveOfHearts},
        new int[] {card(SPADE, 12)}, new int[] {card(CLUB, 4)}));
    assertEquals(2, winner(e, 0, new int[] {aceOfSpades}, new int[] {fiveOfHearts},
        new int[] {card(SPADE, 4)}, new int[] {card(SPADE, 3)}));
    assertEquals(3, winner(e, 0, new int[] {aceOfSpades}, new int[] {fiveOfHearts},
        new int[] {card(SPADE, 4)}, new int[] {SMALL}));
    assertEquals(0, winner(e, 0, new int[] {BIG}, new int[] {SMALL},
        new int[] {card(SPADE, 4)}, new int[] {SMALL}));
    // With no trump only jokers and level cards are trumps, the level cards equal to each other.
    e = engine(5, -1);
    assertEquals(0, winner(e, 0, new int[] {aceOfSpades}, new int[] {card(HEART, 13)},
        new int[] {card(SPADE, 12)}, new int[] {card(DIAMOND, 2)}));
    assertEquals(1, winner(e, 0, new int[] {aceOfSpades}, new int[] {fiveOfHearts},
        new int[] {card(SPADE, 4)}, new int[] {card(HEART, 13)}));
    assertEquals(3, winner(e, 0, new int[] {aceOfSpades}, new int[] {fiveOfHearts},
        new int[] {card(SPADE, 4)}, new int[] {SMALL}));
  }

  @Test
  public void theTrickGoesToTheHighestPlayOfTheLeadsShape() {
    CardEngine e = engine(2, HEART);
    int[] kingPair = {card(CLUB, 12), card(CLUB, 12)};
    // A higher pair of the led suit wins; a higher card of another suit does not.
    assertEquals(3, winner(e, 1, kingPair, new int[] {card(CLUB, 3), card(CLUB, 3)},
        new int[] {card(CLUB, 13), card(CLUB, 13)}, new int[] {card(SPADE, 13), card(SPADE, 13)}));
    // A trump pair ruffs; two trumps that are no pair do not; the same pair again loses to the first.
    assertEquals(0, winner(e, 1, kingPair, new int[] {card(HEART, 3), card(HEART, 4)},
        new int[] {card(CLUB, 5), card(CLUB, 6)}, new int[] {card(HEART, 3), card(HEART, 3)}));
    assertEquals(2, winner(e, 1, kingPair, new int[] {card(HEART, 3), card(HEART, 3)},
        new int[] {card(CLUB, 5), card(CLUB, 6)}, new int[] {card(HEART, 3), card(HEART, 3)}));
    assertEquals(1, winner(e, 1, kingPair, new int[] {card(HEART, 13), card(HEART, 12)},
        new int[] {card(CLUB, 5), card(CLUB, 6)}, new int[] {card(CLUB, 12), card(CLUB, 12)}));
  }

  @Test
  public void pairsAndTractorsSkipTheLevelRank() {
    CardEngine e = engine(5, SPADE);
    assertTrue(leads(e, card(HEART, 3), card(HEART, 3), card(HEART, 5), card(HEART, 5)));
    assertFalse(leads(e, card(HEART, 3), card(HEART, 3), card(HEART, 6), card(HEART, 6)));
    // The ace pair of trumps, an off-suit level pair and the trump level pair run on.
    assertTrue(leads(e, card(SPADE, 13), card(SPADE, 13), card(CLUB, 4), card(CLUB, 4),
        card(SPADE, 4), card(SPADE, 4)));
    // Two off-suit level pairs are equal, not next to each other.
    assertFalse(leads(e, card(CLUB, 4), card(CLUB, 4), card(HEART, 4), card(HEART, 4)));
    assertFalse(leads(e, card(HEART, 3), card(HEART, 3), card(CLUB, 5), card(CLUB, 5)));
    assertFalse(leads(e, card(HEART, 3), card(HEART, 7)));
    assertFalse(leads(e));
    assertTrue(leads(e, card(HEART, 3)));
    // Without a trump suit the level pairs run straight on to the joker pairs.
    e = engine(5, -1);
    assertTrue(leads(e, card(CLUB, 4), card(CLUB, 4), SMALL, SMALL, BIG, BIG));
  }

  @Test
  public void followersPlayTheLedSuitAndItsPairsAsFarAsTheyHaveThem() {
    CardEngine e = engine(2, SPADE);
    int[] hand = {card(HEART, 5), card(HEART, 9), card(HEART, 9), card(CLUB, 3), card(CLUB, 4)};
    int[] single = {card(HEART, 13)};
    assertTrue(follows(e, hand, single, card(HEART, 5)));
    assertFalse(follows(e, hand, single, card(CLUB, 3)));
    assertFalse(follows(e, hand, single, card(HEART, 5), card(HEART, 9)));
    int[] pair = {card(HEART, 12), card(HEART, 12)};
    assertTrue(follows(e, hand, pair, card(HEART, 9), card(HEART, 9)));
    assertFalse(follows(e, hand, pair, card(HEART, 5), card(HEART, 9)));
    int[] tractor = {card(HEART, 11), card(HEART, 11), card(HEART, 12), card(HEART, 12)};
    assertTrue(follows(e, hand, tractor, card(HEART, 9), card(HEART, 9), card(HEART, 5),
        card(CLUB, 4)));
    assertFalse(follows(e, hand, tractor, card(HEART, 9), card(HEART, 9), card(CLUB, 3),
        card(CLUB, 4)));
    // Void in the led suit: any cards, trumps among them.
    int[] diamonds = {card(DIAMOND, 11), card(DIAMOND, 11)};
    assertTrue(follows(e, hand, diamonds, card(CLUB, 3), card(HEART, 9)));
    // A joker lead is followed by trumps, a level card among them.
    int[] levelCard = {card(CLUB, 1), card(HEART, 3)};
    assertTrue(follows(e, levelCard, new int[] {BIG}, card(CLUB, 1)));
    assertFalse(follows(e, levelCard, new int[] {BIG}, card(HEART, 3)));
  }

  @Test
  public void pointsOfTricksGoToTheTeamWithoutTheDealAndTheBottomCountsDouble() {
    // Level 5: the 5s laid out as level cards still count 5.
    CardEngine e = engine(5, CLUB);
    e.dealer = 1;
    winner(e, 0, new int[] {card(HEART, 4)}, new int[] {card(HEART, 9)},
        new int[] {card(CLUB, 12)}, new int[] {card(HEART, 7)});
    e.finishTrick(1);
    assertEquals(0, e.points);
    e.finishTrick(2);
    assertEquals(25, e.points);
    e.tableCards[4] = row(e, card(SPADE, 4), card(CLUB, 4), card(DIAMOND, 12), BIG);
    e.addBottomPoints(0);
    assertEquals(25 + 2 * 20, e.points);
  }

  @Test
  public void aPlayTakesTheBitsTheHandHolds() {
    CardEngine e = engine(2, HEART);
    int[] hand = row(e, card(CLUB, 7), card(CLUB, 7), card(SPADE, 9), SMALL);
    // After one copy of the club 7 is gone, the hand holds the other in the pair's high bit.
    hand[CLUB] &= ~(1 << 12);
    e.tableCards[0] = hand.clone();
    e.startPlay();
    for (int i = 0; i < 33; i++) {
      if (e.cardStates[i] == card(CLUB, 7) || e.cardStates[i] == SMALL)
        e.cardStates[i] = e.selectCard(e.cardStates[i]);
    }
    e.confirmSelection();
    for (int w = 0; w < 5; w++)
      e.tableCards[0][w] -= e.playedCards[0][w];
    assertArrayEquals(row(e, card(SPADE, 9)), e.tableCards[0]);
  }

  @Test
  public void computerSeatsDealBuryAndPlayLegallyOverWholeRounds() {
    CardGameCanvas.random = new Random(7);
    for (int round = 0; round < 20; round++) {
      CardEngine e = new CardEngine();
      e.bid = 2 + round % 13;
      e.clearHands();
      e.setBid(-1, -1);
      e.dealCards();
      e.shuffleDeck();
      for (int i = 0; i < 25; i++)
        e.updateHand();
      int[] deck = new int[6 * 16];
      for (int s = 0; s < 5; s++)
        assertEquals(s < 4 ? 25 : 8, count(e, e.tableCards[s], deck));
      for (int c = 0; c < deck.length; c++)
        assertEquals(c == SMALL || c == BIG || (c < 64 && (c & 15) >= 1 && (c & 15) <= 13) ? 2 : 0,
            deck[c]);
      e.dealer = round % 4;
      e.setBid(round % 5 - 1, e.dealer);
      e.autoDiscard();
      e.arrangeHands();
      assertEquals(8, count(e, e.tableCards[4], new int[96]));
      int leader = e.dealer;
      for (int left = 25; left > 0; left -= e.trickSize) {
        for (int step = 0; step < 4; step++) {
          int s = (leader + step) & 3;
          int[] before = e.tableCards[s].clone();
          e.playAiCard(s, step);
          if (step == 0)
            e.trickSize = e.playedCount(s);
          assertEquals(e.trickSize, e.playedCount(s));
          for (int w = 0; w < 5; w++)
            assertEquals(before[w], e.tableCards[s][w] | e.playedCards[s][w]);
          if (s == 0) {
            e.tableCards[0] = before;
            assertTrue(e.canPlay(step));
            e.commitPlay();
          }
        }
        leader = e.trickWinner(leader);
        e.finishTrick(leader);
        for (int s = 0; s < 4; s++)
          e.arrangeSeat(s);
      }
      assertEquals(0, count(e, e.tableCards[0], new int[96]) + count(e, e.tableCards[2], new int[96]));
    }
  }

  /** Counts a row's cards, and each card code into deck. */
  static int count(CardEngine e, int[] row, int[] deck) {
    CardEngine probe = engine(e.bid, e.trumpSuit);
    probe.tableCards[0] = row;
    probe.startPlay();
    int n = 0;
    for (; n < 33 && probe.cardStates[n] != 0; n++)
      deck[probe.cardStates[n]]++;
    return n;
  }
}
