package unnamed;

/**
 * The rules of a round: two decks, four seats, seats 0 and 2 against 1 and 3.
 *
 * A card code is suit << 4 | rank: suits 0 to 3 with ranks 1 to 13 (2 to A), and the two kinds of
 * joker as suits 4 and 5 with rank 0. A hand, a play or the bottom is five words: words 0 to 3 one
 * per suit, rank r at bits 2r-2 and 2r-1 (one bit per copy), and word 4 the level cards of suits 0
 * to 3 (bits 2s, 2s+1), the trump suit's level cards (bits 8-9), the suit-4 jokers (bits 10-11)
 * and the suit-5 jokers (bits 12-13).
 */
public class CardEngine {
  public int callSeat = -1;
  public int trumpSuit = -1;
  public int dealer = -1;
  public int bid = 2;
  public int points;
  public int cardsLeft;
  public int trickSize;
  public short[] cardStates = new short[33];
  public short[] deckCards = new short[25];
  public int[] deckOrder = new int[25];
  public int[][] tableCards = new int[5][5];
  public int[][] playedCards = new int[4][5];
  // The trump suit whose level cards the words hold in bits 8-9; setBid fixes it, so a call made
  // during the deal does not move cards already laid out.
  private int layout = -1;
  private short[] deck = new short[108];
  private int dealt;

  public void newGame() {
    points = 0;
  }

  public void clearHands() {
    for (int i = 0; i < 5; i++) {
      for (int w = 0; w < 5; w++) {
        tableCards[i][w] = 0;
        if (i < 4)
          playedCards[i][w] = 0;
      }
    }
    for (int i = 0; i < 33; i++)
      cardStates[i] = 0;
    dealt = 0;
  }

  /**
   * Fixes the trump suit (-1 none) and the seat whose call stands (-1 nobody). A seat given here
   * takes the 8 bottom cards into its hand.
   */
  public void setBid(int suit, int taker) {
    trumpSuit = suit;
    callSeat = taker;
    if (taker >= 0) {
      short[] bottom = new short[33];
      cards(tableCards[4], bottom);
      for (int i = 0; bottom[i] != 0; i++)
        add(tableCards[taker], bottom[i]);
      for (int w = 0; w < 5; w++)
        tableCards[4][w] = 0;
    }
    // The trump suit's level cards move from bits 2s, 2s+1 to bits 8-9.
    if (suit >= 0) {
      int shift = suit << 1;
      for (int i = 0; i < 5; i++)
        tableCards[i][4] = (tableCards[i][4] & ~(3 << shift)) | (tableCards[i][4] >> shift & 3) << 8;
    }
    layout = suit;
    startPlay();
  }

  /**
   * Shuffles the 108 cards. Seat s is dealt cards s, s + 4, ... of the first 100, the last 8 are
   * the bottom. The hands grow a card at a time through updateHand; deckCards holds the human's 25
   * cards in display order.
   */
  public void dealCards() {
    int n = 0;
    for (int d = 0; d < 2; d++) {
      for (int card = 1; card < 64; card++) {
        if ((card & 15) != 0 && (card & 15) <= 13)
          deck[n++] = (short) card;
      }
      deck[n++] = 4 << 4;
      deck[n++] = 5 << 4;
    }
    for (int i = 107; i > 0; i--) {
      int j = CardGameCanvas.randomInRange(0, i);
      short card = deck[i];
      deck[i] = deck[j];
      deck[j] = card;
    }
    int[] human = new int[5];
    for (int i = 0; i < 25; i++)
      add(human, deck[i << 2]);
    cards(human, deckCards);
    for (int i = 100; i < 108; i++)
      add(tableCards[4], deck[i]);
  }

  /**
   * The random order in which the human's 25 slots fill during the deal.
   */
  public void shuffleDeck() {
    for (int i = 0; i < 25; i++)
      deckOrder[i] = i;
    for (int i = 24; i > 0; i--) {
      int j = CardGameCanvas.randomInRange(0, i);
      int k = deckOrder[i];
      deckOrder[i] = deckOrder[j];
      deckOrder[j] = k;
    }
  }

  /**
   * Deals the next card to every seat; the human gets the card the canvas has just shown.
   */
  public void updateHand() {
    for (int s = 1; s < 4; s++)
      add(tableCards[s], deck[(dealt << 2) + s]);
    add(tableCards[0], deckCards[deckOrder[dealt]]);
    dealt++;
  }

  public int suitOf(int card) {
    return Math.abs(card) >> 4;
  }

  public int rankOf(int card) {
    return Math.abs(card) & 15;
  }

  /**
   * The number of cards a seat holds in word s: a suit, or for 4 the level cards and jokers.
   */
  public int countSuit(int s, int word) {
    return count(tableCards[s][word]);
  }

  /**
   * A computer dealer lays down its 8 lowest plain cards, as the human does on the discard
   * screen; arrangeHands then makes them the bottom.
   */
  public void autoDiscard() {
    take(tableCards[dealer], playedCards[dealer], -1, false, 8);
    commit(dealer);
  }

  /**
   * After the discard: what the dealer laid down is the bottom, and no trick is on the table.
   */
  public void arrangeHands() {
    for (int w = 0; w < 5; w++)
      tableCards[4][w] = playedCards[dealer][w];
    for (int s = 0; s < 4; s++)
      arrangeSeat(s);
  }

  /**
   * Takes a seat's cards off the table; for the human, the hand is laid out again.
   */
  public void arrangeSeat(int s) {
    for (int w = 0; w < 5; w++)
      playedCards[s][w] = 0;
    if (s == 0)
      startPlay();
  }

  /**
   * Key 2 selects a card and key 8 deselects it, each turning it over: a negative code is selected.
   */
  public short selectCard(short card) {
    return (short) -card;
  }

  public short deselectCard(short card) {
    return (short) -card;
  }

  /**
   * The human's selected cards go into playedCards[0], each as a copy its hand holds.
   */
  public void confirmSelection() {
    int[] hand = tableCards[0];
    int[] play = playedCards[0];
    for (int w = 0; w < 5; w++)
      play[w] = 0;
    for (int i = 0; i < 33; i++) {
      if (cardStates[i] < 0) {
        int p = pos(-cardStates[i]);
        int free = hand[p >> 5] & ~play[p >> 5] & (3 << (p & 31));
        play[p >> 5] |= free & -free;
      }
    }
  }

  /**
   * Lays the human's hand out for play: cardStates holds, packed from slot 0 in display order,
   * the cards of its hand that are not laid down in playedCards[0].
   */
  public void startPlay() {
    int[] rest = new int[5];
    for (int w = 0; w < 5; w++)
      rest[w] = tableCards[0][w] & ~playedCards[0][w];
    for (int i = 0; i < 33; i++)
      cardStates[i] = 0;
    cards(rest, cardStates);
  }

  /**
   * Whether the human's selection may be played as the step-th play of the trick.
   */
  public boolean canPlay(int step) {
    if (step == 0)
      return shape(playedCards[0]) >= 0;
    return follows(tableCards[0], playedCards[0], playedCards[(4 - step) & 3]);
  }

  /**
   * The cards the human has laid down leave its hand.
   */
  public void commitPlay() {
    commit(0);
  }

  /**
   * A computer seat's play, always legal: leading, a pair if it has one, else its lowest card;
   * following, the pairs of the led group that the rules ask for, then its lowest cards of that
   * group, then its lowest cards.
   */
  public void playAiCard(int s, int step) {
    int[] hand = tableCards[s];
    int[] play = playedCards[s];
    for (int w = 0; w < 5; w++)
      play[w] = 0;
    if (step == 0) {
      take(hand, play, -1, true, 1);
      take(hand, play, -1, false, 1 - count(play));
    } else {
      int[] lead = playedCards[(s - step) & 3];
      int n = count(lead);
      int group = shape(lead) >> 4;
      take(hand, play, group, true, n >> 1);
      take(hand, play, group, false, n - count(play));
      take(hand, play, -1, false, n - count(play));
    }
    commit(s);
  }

  public int playedCount(int s) {
    return count(playedCards[s]);
  }

  /**
   * The highest play of the lead's shape in the led group, or, when the lead is not trump, the
   * highest such all-trump play; on a tie the earlier play wins.
   */
  public int trickWinner(int leader) {
    int n = count(playedCards[leader]);
    int lead = shape(playedCards[leader]);
    int winner = leader;
    int best = lead & 15;
    for (int i = 1; i < 4; i++) {
      int s = (leader + i) & 3;
      int play = shape(playedCards[s]);
      if (play < 0 || count(playedCards[s]) != n)
        continue;
      int score = -1;
      if (play >> 4 == lead >> 4)
        score = play & 15;
      else if (play >> 4 == 4)
        score = 16 + (play & 15);
      if (score > best) {
        best = score;
        winner = s;
      }
    }
    return winner;
  }

  /**
   * The trick's points go to the team without the deal when it wins the trick.
   */
  public void finishTrick(int winner) {
    if ((winner & 1) != (dealer & 1)) {
      for (int s = 0; s < 4; s++)
        points += pointsOf(playedCards[s]);
    }
  }

  /**
   * The bottom's points, doubled; the canvas calls it when the last trick's winner has no deal.
   */
  public void addBottomPoints(int winner) {
    points += pointsOf(tableCards[4]) << 1;
  }

  // The word and low bit of a card's two bits, as word << 5 | bit.
  private int pos(int card) {
    int suit = suitOf(card);
    if (suit >= 4)
      return 4 << 5 | (suit << 1) + 2;
    if (rankOf(card) == bid - 1)
      return 4 << 5 | (suit == layout ? 8 : suit << 1);
    return suit << 5 | (rankOf(card) - 1) << 1;
  }

  private short cardAt(int word, int unit) {
    if (word < 4)
      return (short) (word << 4 | unit + 1);
    if (unit >= 5)
      return (short) ((unit - 1) << 4);
    return (short) ((unit == 4 ? layout : unit) << 4 | bid - 1);
  }

  private void add(int[] row, int card) {
    int p = pos(card);
    row[p >> 5] |= (row[p >> 5] >> (p & 31) & 1) == 0 ? 1 << (p & 31) : 2 << (p & 31);
  }

  private void commit(int s) {
    for (int w = 0; w < 5; w++)
      tableCards[s][w] &= ~playedCards[s][w];
  }

  // Words in display order: the plain suits, then the trump suit, then word 4.
  private int wordAt(int k) {
    if (layout < 0 || k == 4)
      return k;
    if (k == 3)
      return layout;
    return k < layout ? k : k + 1;
  }

  private void cards(int[] row, short[] out) {
    int n = 0;
    for (int k = 0; k < 5; k++) {
      int w = wordAt(k);
      for (int b = 0; b < 32; b++) {
        if ((row[w] >> b & 1) != 0)
          out[n++] = cardAt(w, b >> 1);
      }
    }
  }

  // Moves up to max pairs (or single cards) of a group (-1: any) from the hand into the play,
  // lowest first in display order.
  private void take(int[] hand, int[] play, int group, boolean pairs, int max) {
    for (int k = 0; k < 5; k++) {
      int w = wordAt(k);
      if (group >= 0 && group(w) != group)
        continue;
      for (int b = 0; b < 32 && max > 0; b += pairs ? 2 : 1) {
        int bits = (pairs ? 3 : 1) << b;
        if ((hand[w] & ~play[w] & bits) == bits) {
          play[w] |= bits;
          max--;
        }
      }
    }
  }

  // 0 to 3 for a plain suit, 4 for the trumps.
  private int group(int word) {
    return word == 4 || word == layout ? 4 : word;
  }

  /**
   * The order of a card within its group, for comparing and for tractors: the trump suit and the
   * plain suits rank 0 to 11, the level rank left out; then the other level cards (12, equal to
   * each other), the trump suit's level cards, the suit-4 and the suit-5 jokers.
   */
  private int value(int word, int unit) {
    if (word < 4)
      return unit < bid - 2 ? unit : unit - 1;
    if (unit < 4)
      return 12;
    return layout < 0 ? unit + 8 : unit + 9;
  }

  /**
   * For a single, a pair, or a tractor (pairs of next values) of one group: group << 4 | its
   * highest value; for any other play -1.
   */
  private int shape(int[] play) {
    int n = count(play);
    int group = -1;
    int top = -1;
    int low = 16;
    int units = 0;
    int seen = 0;
    for (int w = 0; w < 5; w++) {
      for (int u = 0; u < 13; u++) {
        int bits = play[w] >> (u << 1) & 3;
        if (bits == 0)
          continue;
        int v = value(w, u);
        if ((group >= 0 && group(w) != group) || (n > 1 && bits != 3) || (seen >> v & 1) != 0)
          return -1;
        group = group(w);
        seen |= 1 << v;
        units++;
        top = Math.max(top, v);
        low = Math.min(low, v);
      }
    }
    if (n == 0 || top - low + 1 != units)
      return -1;
    return group << 4 | top;
  }

  /**
   * Following a lead: as many cards; as many of the led group as the hand holds; and pairs of the
   * led group as far as the lead has pairs and the hand has them.
   */
  private boolean follows(int[] hand, int[] play, int[] lead) {
    int n = count(lead);
    int group = shape(lead) >> 4;
    return count(play) == n
        && inGroup(play, group, false) >= Math.min(n, inGroup(hand, group, false))
        && inGroup(play, group, true) >= Math.min(n >> 1, inGroup(hand, group, true));
  }

  // The cards, or the pairs, that a row holds in a group.
  private int inGroup(int[] row, int group, boolean pairs) {
    int n = 0;
    for (int w = 0; w < 5; w++) {
      if (group(w) == group)
        n += count(pairs ? row[w] & row[w] >> 1 & 0x55555555 : row[w]);
    }
    return n;
  }

  // 5s count 5, 10s and Ks 10.
  private int pointsOf(int[] row) {
    short[] cards = new short[33];
    cards(row, cards);
    int p = 0;
    for (int i = 0; i < 33; i++) {
      int rank = rankOf(cards[i]);
      p += rank == 4 ? 5 : rank == 9 || rank == 12 ? 10 : 0;
    }
    return p;
  }

  private static int count(int word) {
    int n = 0;
    for (; word != 0; word &= word - 1)
      n++;
    return n;
  }

  private static int count(int[] row) {
    int n = 0;
    for (int w = 0; w < 5; w++)
      n += count(row[w]);
    return n;
  }
}
