/*
 * Models one fighter in a two-character bout. load reads per-move damage, special-move switches
 * and properties before the base sprite data. buildHitBoxes then replays each move to record its
 * attack boxes, which collectValidMoves and decideAction use to choose reachable attacks. Each
 * frame, updateFighter advances the animation, facing, push offset and live hitbox, and
 * resolveAttack tests the opponent's live box against this fighter to apply damage, reactions,
 * knockback, combos and score. The two fighters reach each other through opponent and share the
 * static tuning fields, and load must run before buildHitBoxes because updateHitBoxes reads
 * moveDamage.
 */
import java.io.DataInputStream;
import java.io.IOException;

//用于管理游戏中的双方人物对战的模型

public final class Fighter extends Sprite {  

  public String name; // 文字
  public short health; // 当前血量
  public short maxHealth; // 最大血量
  /**
   * Indexed by move number (the current animation) and copied into damage whenever a frame carries
   * a hitbox.
   */
  public byte[] moveDamage;  // 每个动作的伤害值
  /**
   * Entry 0 belongs to move 15 and entry 1 to move 16, as read by isSpecialReady.
   */
  public boolean[] specialReady; // 大招的释放条件

  public int currentMove; // 当前动作的编号
  public int previousMove; // 之前动作的编号
  /**
   * While pushTimer is above zero, updateFighter pins x to baseX plus this offset on each frame
   * instead of adding to x.
   */
  public int offsetX; // 水平位置的偏移
  public int pushTimer; // 位移剩余帧数
  /**
   * At -1 there is no blinking, and draw only counts it down while it is positive.
   */
  public int blinkCounter; // 闪烁计数器

  /**
   * Four values per frame that has a box (left, top, right, bottom), measured from an origin with
   * the fighter facing direction 1; the entry stays null for a move with no box frames.
   */
  public int[][] hitBoxes;  // 每个动作有四个点获得攻击碰撞箱
  public boolean blocking; // 防御状态
  public static short stamina;

  /**
   * lastHitTime and comboCount drive the knockdown after repeated non-heavy hits; lastComboTime
   * and comboLevel drive the combo message and score.
   */
  public long lastHitTime;
  public long lastComboTime;
  public int comboCount;
  public int comboLevel;

  // 能命中对手的动作列表
  private int validMoveCount;
  /**
   * Only the first validMoveCount entries are meaningful after collectValidMoves.
   */
  private int[] validMoves;

  /**
   * Tuning values for decideAction, read as percent thresholds on a 0–99 roll; specialDamage is
   * the percent of a special move's damage that still lands through a block.
   */
  public static int lowAttackChance, midAttackChance, reachBase,
      reachSpread, reachBonus, specialDamage;
  /**
   * Indexed by GameScreen.difficulty.
   */
  public static int[] attackWeights = new int[3];
  public static int shadowColor;
  public static int speedFactor;
  public boolean roundActive;

  // 动作flag
  // 1 不自动转向, 不互相推挤
  // 2 可以命中对手
  // 8 重击
  // 16 特殊技, 被防御时仍造成伤害

  public static final int moveFlags[] = new int[] {
      0, 0, 0, 2, 10, 2, 10, 0, 0, 0, 
      0, 0, 0, 3, 2, 18, 18};

  static {
    String[] moveNames = {"WAIT", "WALK", "WALK_BACK", "KICK_S", "KICK", "PUCNH_S", "PUNCH", "HURTED", "HURTED2", "LOSE",
        "FALL", "VICTORY", "DEFENCE", "HIGH_KICK", "DUCK", "SPECIAL", "SPECIAL2"};
    shadowColor = 2236945;
  }

  /**
   * Arrays are sized to the move table, so move numbers index them directly.
   */
  public Fighter() {
    hitBoxes = new int[moveFlags.length][];
    validMoves = new int[moveFlags.length];
    blinkCounter = -1;
    maxHealth = 200;
    health = maxHealth;
    roundActive = true;
  }

  /**
   * Works in two passes per move: the first counts the frames that carry a box so the array can be
   * sized, and the second stores them. For example, three such frames yield 12 ints.
   */
  public final void buildHitBoxes() {
    //建立攻击碰撞箱
    for (int i = 0; i < moveFlags.length; i++) {
      int boxCount = 0;
      startMove(i);
      for (; animation != -1; nextFrame()) {
        updateHitBoxes();
        if (hasHitBox) boxCount++;
      }
      if (boxCount == 0)
        continue;
      hitBoxes[i] = new int[boxCount * 4];
      // The position is reset to the origin facing right so the stored values are offsets, which
      // overlapsOpponent later adds to the live position.
      resetState();
      direction = 1;
      y = 0;
      x = 0;
      int index = 0;
      startMove(i);
      while (animation != -1) {
        updateHitBoxes();
        if (hasHitBox) {
          hitBoxes[i][index++] = hitLeft;
          hitBoxes[i][index++] = hitTop;
          hitBoxes[i][index++] = hitRight;
          hitBoxes[i][index++] = hitBottom;
        }

        nextFrame();
      }
    }
  }

  /**
   * Keeps the moves that can hit and whose stored boxes would touch the opponent from where this
   * fighter stands now.
   */
  public final void collectValidMoves() {
    validMoveCount = 0;
    for (int i = 0; i < moveFlags.length; i++)
      if (overlapsOpponent(i) &&
          (moveFlags[i] & 2) != 0)
        validMoves[validMoveCount++] = i;

  }

  /**
   * When this fighter stands right of the opponent, each box is mirrored by negating and swapping
   * its edges, so a stored left 10 and right 30 becomes left -30 and right -10. The method returns
   * at the first frame box that overlaps.
   */
  public final boolean overlapsOpponent(int i) {
    if (i < 0)
      return false;
    if ((moveFlags[i] & 2) == 0)
      return false;
    int boxes[];
    if ((boxes = hitBoxes[i]) == null)
      return false;
    int k = 0;
    while (k < boxes.length) {
      int left;
      int top;
      int right;
      int bottom;
      if (x < opponent.x) {
        left = boxes[k++];
        top = boxes[k++];
        right = boxes[k++];
        bottom = boxes[k++];
      } else {
        right = -boxes[k++];
        top = boxes[k++];
        left = -boxes[k++];
        bottom = boxes[k++];
      }
      if (opponent.intersects(x + left, y + top, x + right, y +
          bottom))
        return true;
    }

    return false;
  }

  /**
   * Reads in order: a short count and that many damage bytes, a UTF name, a short count and one
   * byte per special flag, then typed property records, and finally the base sprite data.
   */
  public final void load(DataInputStream stream)
      throws IOException {
    //  读游戏数据
    int moveCount = stream.readShort();
    moveDamage = new byte[moveCount];
    stream.readFully(moveDamage);
    name = stream.readUTF();

    int specialCount = stream.readShort();
    specialReady = new boolean[specialCount];
    for (int j = 0; j < specialReady.length; j++)
      specialReady[j] = stream.readByte() != 0;
    int propertyCount;
    for (propertyCount = stream.readShort(); --propertyCount >= 0;) {
      byte type = stream.readByte();
      // Type 1 sets variant and type 17 skips one byte; other types read no payload beyond their
      // type byte.
      switch (type) {
        case 1:
          variant = stream.readByte();
          break;

        case 17:
          stream.readByte();
          break;
      }
    }

    super.load(stream);
  }

  /**
   * Starting any move clears the opponent's blocking, and only move 12 sets this fighter's.
   * Resetting hitHandled lets the new move land a hit again, and nextFrame moves straight into its
   * first frame.
   */
  public final void startMove(int i) {
    //切换动作
    if (GameScreen.state != 0 && (i == 15 || i == 16))
      GMIDlet.playSound(RandomUtil.nextInt(3) + 7);
    previousMove = currentMove;
    if (opponent != null) {
      if (i == 12)
        blocking = true;
      opponent.blocking = false;
    }
    currentMove = i;
    hitHandled = false;
    frameStep = 0;
    frameTime = 0;
    setAnimation(i, false);
    if (renderFlags != null)
      renderFlags[5] |= 32;
    nextFrame();
  }

  /**
   * j is this fighter's screen x when i is the camera position. With viewWidth 100, i 200 and x
   * 148, j is -2, so x moves up by 7 to 155; an idle, living fighter then starts walking.
   */
  public final void keepInScreen(int i) {
    //在屏幕范围内保持角色
    int j = 0;
    if ((j = x - i + (GameScreen.viewWidth >> 1)) < 5) {
      x += 5 - j;
      if (animation <= 0 && health > 0)
        startMove(1);
    }
    if (j > GameScreen.viewWidth - 5) {
      x -= j - (GameScreen.viewWidth - 5);
      if (animation <= 0 && health > 0)
        startMove(1);
    }
  }

  /**
   * Acts only when both fighters are alive, this fighter is not blocking or being pushed, and its
   * animation has ended (-1). When no move can reach, it chooses walk, wait or walk back by
   * thresholds.
   */
  public final void decideAction() {
    //时机攻击动作决策
    if (health <= 0 || opponent.health <= 0)
      return;
    if (animation > 0 || blocking)
      return;
    if (animation != -1)
      return;
    if (pushTimer != 0)
      return;
    int weight = attackWeights[GameScreen.difficulty];
    int roll = RandomUtil.nextInt(100);
    collectValidMoves();
    if (validMoveCount == 0) {
      if (roll < lowAttackChance)
        startMove(1);
      else if (roll < lowAttackChance + midAttackChance)
        startMove(0);
      else
        startMove(2);
      return;
    }
    // Example: reachBase 40, speedFactor 2, weight 5, reachBonus 10 and reachSpread 20 give bands
    // of 31, 41 and 64. Rolls under 31 attack, 31–40 walk, 41–63 walk back, and the rest wait.
    int attackLimit = reachBase + 3 * speedFactor - 3 * weight;
    int walkLimit = attackLimit + reachBonus;
    int backLimit = walkLimit + reachSpread + weight -
        speedFactor;
    if (roll < attackLimit) {
      int move = validMoves[RandomUtil.nextInt(validMoveCount)];
      // A chosen special move (flag 16) is swapped for waiting on 80 rolls out of 100.
      if ((moveFlags[move] & 16) != 0 &&
          RandomUtil.nextInt(100) >= 20)
        move = 0;
      startMove(move);
    } else if (roll < walkLimit)
      startMove(1);
    else if (roll < backLimit)
      startMove(2);
    else
      startMove(0);
  }

  /**
   * In the flag table, only move 13 carries flag 1.
   */
  public final boolean isAttacking() {
    return animation != -1 && hasFlag(1);
  }

  private boolean isNearOpponent() {
    //距离够近
    return Math.abs(x - opponent.x) < 22;
  }

  /**
   * Clamps x into the range from i to j. If the opponent is within 22, it moves by the same
   * amount, so a fighter pressed against a limit carries the opponent with it.
   */
  public final void clampBetween(int i, int j) {
    //角色在场景中的水平范围限制
    int k = i - x;
    if (k > 0) {
      x += k;
      if (isNearOpponent())
        opponent.x += k;
    }
    if ((k = x -
        j) > 0) {
      x -= k;
      if (isNearOpponent())
        opponent.x -= k;
    }
  }

  /**
   * Turns to face the opponent only when the animation is 0 or -1 and no flag-1 move is playing;
   * direction 1 faces right and 3 faces left.
   */
  public final void updateFighter() {
    super.nextFrame();
    if (!isAttacking() && animation < 1)
      direction = x < opponent.x ? 1 : 3;
    if (pushTimer > 0) {
      pushTimer--;
      x = baseX + offsetX;
    }
    updateHitBoxes();
  }

  /**
   * roundActive makes the lose move start only once. Setting currentMove to -1 after the lose or
   * victory animation ends keeps those branches from firing again.
   */
  public final void updateRoundState() {
    if (roundActive && health == 0) {
      roundActive = false;
      startMove(9);
    }
    if (currentMove == 9 && animation == -1) {
      currentMove = -1;
      if (opponent.roundActive)
        opponent.startMove(11);
    }
    if (currentMove == 11 && animation == -1)
      currentMove = -1;
    if (animation == -1 && !blocking && roundActive &&
        (opponent == null || opponent.roundActive))
      startMove(0);
    if (isAttacking() || opponent.isAttacking())
      return;
    if (!isNearOpponent())
      return;
    // Holds the fighters 22 apart: an idle opponent (animation below 1) is moved, and otherwise
    // this fighter moves.
    if (opponent.animation < 1) {
      if (opponent.x > baseX)
        opponent.x = x + 22;
      else
        opponent.x = baseX - 22;
    } else if (opponent.x > baseX)
      x = opponent.x - 22;
    else
      x = opponent.x + 22;
  }

  /**
   * A frame has a box only when both its second and third entries are nonzero. The box is stored
   * in world coordinates, and the attack counts as light when the move lacks flag 8.
   */
  private void updateHitBoxes() {
    //hitbox
    hasHitBox = false;
    if (animation == -1)
      return;
    if (frames[frameIndex][1] == 0 ||
        frames[frameIndex][2] == 0)
      return;
    hasHitBox = true;
    damage = moveDamage[animation];
    super.lightAttack = (moveFlags[animation] & 8) == 0;
    hitLeft = x + boxLeft();
    hitTop = y + boxTop();
    hitRight = x + boxRight();
    hitBottom = y + boxBottom();
  }

  public final void setOffset(int i, int j) {
    offsetX = i;
    pushTimer = j;
  }

  /**
   * Runs only in state 2 and not during the fall move 10. hitHandled lets each opponent move
   * connect once. The score is 100 times comboLevel for playerB's combos, plus 10 times damage,
   * plus 400 when countdownDone is set.
   */
  public final int resolveAttack(Sprite hitEffect, Sprite blockEffect) {
    if (GameScreen.state == 2 && animation != 10) {
      int score = 0;
      if (opponent.hasHitBox && !opponent.hitHandled && intersects(opponent.hitLeft,
          opponent.hitTop, opponent.hitRight, opponent.hitBottom)) {
        GameScreen.dirty = true;
        GMIDlet.playSound(5 + RandomUtil.nextInt(2));
        if (!blocking) {
          // Addition binds tighter than the shift, so the effect sits at the box centre.
          hitEffect.x = opponent.hitLeft + opponent.hitRight >> 1;
          hitEffect.y = opponent.hitTop + opponent.hitBottom >> 1;
          hitEffect.setAnimation(opponent.lightAttack ? 0 : 1, false);
          opponent.hitHandled = true;
          if (GameScreen.gameMode != 0)
            health -= opponent.damage;
          if (health <= 0) {
            health = 0;
            GameScreen.setInputBlocked(true);
          } else {
            startMove(opponent.lightAttack ? 8 : 7);
            // A light hit plays move 8 with 7 push frames, and a heavy one plays move 7 with 3. If
            // the defender is near a wall, the attacker is pushed away instead.
            int pushTime = opponent.lightAttack ? 7 : 3;
            if (direction == 1 && x < GameScreen.margin + 10)
              opponent.setOffset(4, pushTime);
            else if (direction == 3 &&
                x > (GameScreen.mapWidth - GameScreen.margin) - 10)
              opponent.setOffset(-6, pushTime);
          }
          if (this == GameScreen.playerB &&
              (opponent.animation == 15 || opponent.animation == 16))
            GameScreen.flashRed = true;
          long elapsed = GameScreen.now - lastComboTime;
          lastComboTime = GameScreen.now;
          // Hits 1500 ms apart raise the level: hits at 0, 1500 and 3000 give levels 1, 2 and 3. A
          // gap over 2000 ms restarts at 1, and level 6 and above all use text 22.
          if (elapsed <= 2000L)
            comboLevel++;
          else
            comboLevel = 1;
          if (this == GameScreen.playerB && comboLevel > 1) {
            GameScreen.messageTimer = 25;
            int textIndex;
            if (comboLevel == 2)
              textIndex = 17;
            else if (comboLevel == 3)
              textIndex = 18;
            else if (comboLevel == 4)
              textIndex = 19;
            else if (comboLevel == 5)
              textIndex = 20;
            else if (comboLevel == 6)
              textIndex = 21;
            else
              textIndex = 22;
            GameScreen.messageLines = Menu.wrapText(RandomUtil.texts
                [textIndex], GameScreen.viewWidth, 0);
            GameScreen.titleText = comboLevel + "x " + RandomUtil.texts[24];
            GameScreen.titleTimer = 20;
            GameScreen.titleX =
                Integer.MIN_VALUE;
            score += 100 * comboLevel;
          }
          // Heavy hits neither count toward nor reset this counter. The third light hit, each
          // within 2000 ms of the one before, knocks the fighter down and clears the count.
          if (!opponent.hasFlag(8)) {
            elapsed = GameScreen.now - lastHitTime;
            lastHitTime = GameScreen.now;
            if (elapsed <= 2000L)
              comboCount++;
            else
              comboCount = 1;
            if (comboCount >= 3) {
              comboCount = 0;
              startMove(10);
            }
          }
          score += 10 * opponent.damage;
          // The flag is consumed by the first landed hit, so the 400 bonus is paid once per
          // setting.
          if (GameScreen.countdownDone) {
            GameScreen.countdownDone = false;
            GameScreen.messageLines = Menu.wrapText(RandomUtil.texts
                [23], GameScreen.viewWidth, 0);
            GameScreen.messageTimer = 25;
            score += 400;
          }
        } else {
          opponent.hitHandled = true;
          blockEffect.x = opponent.hitLeft + opponent.hitRight >> 1;
          blockEffect.y = opponent.hitTop + opponent.hitBottom >> 1;
          blockEffect.setAnimation(0, false);
          if (opponent.hasFlag(16)) {
            // Example: specialDamage 25 and damage 40 give 10 chip damage.
            int chipDamage = (specialDamage * opponent.damage) / 100;
            if (GameScreen.gameMode != 0)
              health -= chipDamage;
            if (health <= 0) {
              health = 0;
              GameScreen.setInputBlocked(true);
            }
          }
        }
        if (opponent.isSpecialReady())
          opponent.startMove(0);
      }
      // Blocked hits add no score, so they never vibrate.
      if (score > 0)
        GMIDlet.vibrate(150);
      return score;
    } else {
      return 0;
    }
  }

  public final boolean draw(int i, int j) {
    if (!visible)
      return false;
    if (!super.enabled)
      return false;
    // Starting from 4, the calls draw, skip, draw, skip, and then draw normally once the counter
    // reaches 0.
    if (blinkCounter > 0 && (--blinkCounter % 2) == 0) {
      return false;
    } else {
      GMIDlet.graphics.setColor(shadowColor);
      GMIDlet.graphics.fillArc((x + i) - 15,
          (y + j) - 4, 30, 8, 0, 360);
      return super.draw(i, j);
    }
  }

  /**
   * Prepares the fighter for a new round at full health, idle.
   */
  public final void reset() {
    resetState();
    setAnimation(0, false);
    roundActive = true;
    health = maxHealth;
  }

  /**
   * Returns false when no animation is playing, since -1 cannot index moveFlags.
   */
  public final boolean hasFlag(int i) {
    //动作flag
    if (animation < 0)
      return false;
    return (moveFlags[animation] & i) != 0;
  }

  public final boolean isSpecialReady() {
    //特殊攻击释放条件
    return animation == 15 && specialReady[0] || animation == 16 &&
        specialReady[1];
  }
}
