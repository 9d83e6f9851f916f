/*
 * Draws the menu screens for a set of numeric controller states and handles their events: mission
 * and campaign lists, scrolling briefing and epilogue pages, faction and matchmaking waits, map
 * selection, results, messages and prompts. handleStateEvents, drawScreen and handleKeys each
 * clear the controller's enabled flag and switch on the state byte. Each returns false if that
 * flag is set after the switch. Otherwise handleStateEvents and handleKeys pass anything they did
 * not finish to MenuScreen2. All text goes through drawRichText, which splits <!TAG>...</> spans
 * and passes plain runs to drawWrapped. Both share the pen fields and the textTop/textBottom band
 * that drawScreen sets on each frame. Content pages scroll in two halves: handleStateEvents moves
 * scrollPos over time, and drawScreen measures the text on the frame where scrollOffset is 0.
 */
package app.menu;

import actor.BattleState;
import core.Screen;
import core.GameCanvas;
import core.GameState;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on MenuScreen2's static controller, font, label arrays and cursors, and on its instance
 * layout fields (rowHeight, lineHeight, visibleRows, scrollPos and so on). Only the states named
 * in the three switches are handled here.
 */
public final class MenuScreen extends MenuScreen2
{
  /**
   * Backdrop for content page 6 (briefing) or 7 (epilogue), loaded when state 17 is entered and
   * passed to drawBackdrop. If the mission has no name for the page, the image loaded last is
   * kept.
   */
  private static Image contentImage;
  /**
   * Default background that drawBackdrop uses when it is given none. It is fetched once, when the
   * class initialises, so the controller must already be able to serve "ui_cbg" at that point.
   */
  private static Image cardBackground = controller.get("ui_cbg");
  /**
   * Cursor for the two-line mission list. [0] is the first visible item and [1] is the highlighted
   * item's offset from it, so the chosen mission is their sum. Entering state 51 resets both to 0.
   */
  private int[] selection = new int[2];
  /**
   * Time in milliseconds of the last one-pixel scroll step. It is set when state 17 is entered, so
   * the first step comes 50 ms later.
   */
  private long lastStepTime = 0L;
  /**
   * True when the widest mission label, centred with the cursor image to its left, would not fit
   * on screen. It makes drawScreen use drawPairedList, and makes handleKeys handle up, down and
   * select itself.
   */
  private boolean overflowing;
  /**
   * Number of text lines that fit in drawPairedList's area. It is recomputed on every call of that
   * method.
   */
  private int visibleLines;

  public MenuScreen()
  {
    // Arrow frame sizes as drawArrow clips them: hArrowWidth by hArrowHeight for the left/right
    // strip, vArrowWidth by vArrowHeight for the up/down strip.
    this.hArrowWidth = 15;
    this.hArrowHeight = 24;
    this.vArrowWidth = 26;
    this.vArrowHeight = 16;
  }

  /**
   * Rows are stacked from a vertically centred top, starting at item cursor[0] and stopping after
   * visibleRows rows. The item at cursor[0] + cursor[1] gets the highlight colour and the cursor
   * image to its left. Layout 4 left-aligns every item on one shared left edge; any other layout
   * centres each item within the widest item's width.
   */
  private void drawList(Graphics graphics, int layout, String[] items, int[] cursor, int x, int y, int selectedColor, boolean wrap)
  {
    graphics.setFont(menuFont);
    // The list height from rowY centres the block: top is half of the space left over on screen.
    int listHeight = rowY(items.length);
    int maxWidth = maxStringWidth(items);
    int top = (Screen.height - listHeight) / 2;
    // Rows start one rowHeight below the computed top.
    int rowTop = top + this.rowHeight;
    // Centres a lineHeight-tall string inside a rowHeight-tall row. For example, rowHeight 20 and
    // lineHeight 12 give an offset of 4.
    int textOffset = (this.rowHeight - this.lineHeight) / 2;
    graphics.setColor(headerColor);
    // One left edge serves all rows, so the cursor image lands at left - cursorWidth - 5 on
    // whichever row is highlighted.
    int left = (Screen.width - maxWidth) / 2;
    int shown = 0;
    // shown is counted only while index is still in range, so at most visibleRows rows are drawn
    // from the scroll position. With 10 items, visibleRows 4 and cursor {3, 1}, items 3 to 6 are
    // drawn and item 4 is highlighted.
    for (int index = cursor[0]; (index < items.length) && (shown++ < this.visibleRows); index++)
    {
      if (cursor[0] + cursor[1] == index)
      {
        graphics.setColor(-4523);
        graphics.drawImage(cursorImage, left - this.cursorWidth - 5, rowTop, 0);
      }
      else
      {
        graphics.setColor(headerColor);
      }
      if (layout == 4)
        graphics.drawString(items[index], left, rowTop + textOffset, 0);
      else
        graphics.drawString(items[index], left + (maxWidth - menuFont.stringWidth(items[index])) / 2, rowTop + textOffset, 0);
      rowTop += this.rowHeight;
    }
    // The arrows depend only on whether the list is longer than one screenful, not on the cursor
    // position.
    if (items.length > this.visibleRows)
      drawScrollArrows(graphics);
  }

  // Draws each "label: value" entry as two centred lines.
  private void drawPairedList(Graphics graphics, int layout, String[] items, int[] cursor, int x, int y, int selectedColor, boolean wrap)
  {
    // Each item is split at its first colon: the label keeps the colon and the value is trimmed.
    // An item with no colon gets an empty second line.
    // Lines 2i and 2i+1 belong to item i, and the cursor still indexes items, not lines.
    graphics.setFont(menuFont);
    // The height below the top bar, less twice the height of the left footer image, is divided
    // into rowHeight rows.
    this.visibleLines = ((Screen.height - MenuScreen2.topHeight - 2 * ((SpriteCache)GameCanvas.state).get("ui_btmL").getHeight()) / this.rowHeight);
    String[] lines = new String[items.length << 1];
    for (int i = 0; i < items.length; i++)
    {
      int colon;
      if ((colon = items[i].indexOf(":")) != -1)
      {
        lines[(i << 1)] = items[i].substring(0, colon + 1);
        lines[((i << 1) + 1)] = items[i].substring(colon + 1).trim();
      }
      else
      {
        lines[(i << 1)] = items[i];
        lines[((i << 1) + 1)] = "";
      }
    }
    // Measures the widest label or value, so that both lines of every pair centre on the same
    // column.
    int maxWidth = MenuScreen2.maxStringWidth(lines);
    int count;
    if ((count = lines.length) >= this.visibleLines)
      count = this.visibleLines;
    // Rounded down to whole pairs; the block is one row taller than that and centred between the
    // top bar and the footer. With visibleLines = 7: evenCount 6, a block of 7 rows, 3 pairs
    // drawn.
    int evenCount = count - count % 2;
    int blockHeight = this.rowHeight * (evenCount + 1);
    // This is the midpoint between the bottom of the top bar and the top of the footer. For
    // example, Screen.height 320, topHeight 30 and a footer height of 20 give (320 + 30 - 20) / 2
    // = 165.
    int centerY = (Screen.height + MenuScreen2.topHeight - ((SpriteCache)GameCanvas.state).get("ui_btmL").getHeight()) / 2;
    int rowTop = centerY - blockHeight / 2;
    int textOffset = (this.rowHeight - this.lineHeight) / 2;
    graphics.setColor(headerColor);
    int left = (Screen.width - maxWidth) / 2;
    int shown = 0;
    // At most visibleLines / 2 items are drawn, each taking two rows. The colour is set once per
    // item, so the highlight covers both the label and the value.
    for (int index = cursor[0]; (index < items.length) && (shown++ < this.visibleLines / 2); index++)
    {
      if (cursor[0] + cursor[1] == index)
      {
        graphics.setColor(-4523);
        graphics.drawImage(cursorImage, left - this.cursorWidth - 5, rowTop, 0);
      }
      else
      {
        graphics.setColor(headerColor);
      }
      graphics.drawString(lines[(index << 1)], left + (maxWidth - menuFont.stringWidth(lines[(index << 1)])) / 2, rowTop + textOffset, 0);
      rowTop += this.rowHeight;
      graphics.drawString(lines[((index << 1) + 1)], left + (maxWidth - menuFont.stringWidth(lines[((index << 1) + 1)])) / 2, rowTop + textOffset, 0);
      rowTop += this.rowHeight;
    }
    // Compares the line count, not the item count, with the lines that fit.
    if (lines.length > this.visibleLines)
      drawScrollArrows(graphics);
  }

  /**
   * Handles enter and update events for states 51 (mission list) and 17 (content page). Which
   * events count as enter or update is decided by GameState.enterEvent and updateEvent. The return
   * value is false when the controller's enabled flag ends up set. Otherwise it is true when state
   * 17's update was handled here, or else whatever super.handleStateEvents returns.
   */
  public final boolean handleStateEvents(byte event, byte state)
  {
    // Cleared only by state 17's update branch, which does all of that event's work here. Every
    // other path also goes through super.handleStateEvents.
    int forward = 1;
    // Marks that state 51 was entered during this call. overflowing is then worked out again after
    // super.handleStateEvents has handled the same event.
    int missionEntered = 0;
    GameState gameState;
    (gameState = MenuScreen2.controller).enabled = false;
    switch (state)
    {
    case 51:
      gameState.setName("Controller.STATE_MENU_MISSION");
      if (gameState.enterEvent(event))
      {
        missionEntered = 1;
        this.overflowing = false;
        // Puts the two-line list back at its first item, with no scroll offset.
        this.selection[1] = (this.selection[0] = 0);
      }
      break;
    case 17:
      gameState.setName("Controller.STATE_MENU_CONTENT");
      if (gameState.enterEvent(event))
      {
        // The briefing image is fetched only when the mission has a non-empty briefing name. The
        // epilogue check below follows the same rule for page 7.
        if ((MenuScreen2.contentPage == 6) && (MenuScreen2.currentMission.briefing != null) && (MenuScreen2.currentMission.briefing.length() > 0) && (MenuScreen2.contentPage == 6))
        {
          contentImage = MenuScreen2.controller.get(MenuScreen2.currentMission.briefing);
        }
        if ((MenuScreen2.contentPage == 7) && (MenuScreen2.currentMission.epilogue != null) && (MenuScreen2.currentMission.epilogue.length() > 0) && (MenuScreen2.contentPage == 7))
        {
          contentImage = MenuScreen2.controller.get(MenuScreen2.currentMission.epilogue);
        }
        // Start y of the scrolling text. scrollLimit is the viewport's top edge: drawScreen clips
        // above it and derives textTop from it.
        this.scrollPos = (Screen.top + 50);
        // The viewport starts at y 120 for the briefing, leaving room for the avatar above it, and
        // at y 60 for the epilogue. Other pages keep their earlier scrollLimit.
        if (MenuScreen2.contentPage == 6)
          this.scrollLimit = 120;
        else if (MenuScreen2.contentPage == 7)
          this.scrollLimit = 60;
        this.lastStepTime = System.currentTimeMillis();
      }
      else if (gameState.updateEvent(event))
      {
        // The content-page update is handled fully here and not passed on to the superclass.
        forward = 0;
        if ((state == 17) && ((MenuScreen2.contentPage == 6) || (MenuScreen2.contentPage == 7)))
        {
          // Scrolls until the start y drops below scrollLimit - itemCount * lineHeight, i.e. the
          // measured text plus its spare lines has moved above the viewport top. With scrollLimit
          // 120, itemCount 24 and lineHeight 12 that threshold is -168; after it, launchSelected
          // is called instead. Until drawScreen has measured the text (scrollOffset 0) it scrolls.
          if ((this.scrollOffset == 0) || (this.scrollPos >= this.scrollLimit - this.itemCount * this.lineHeight))
          {
            // scroll the text up by one pixel every 50 ms
            long now;
            // At most one pixel per call. If updates come less than 50 ms apart, several calls
            // pass before scrollPos changes; if they come further apart, scrolling is slower than
            // 20 px per second.
            if ((now = System.currentTimeMillis()) - this.lastStepTime >= 50L)
            {
              this.scrollPos -= 1;
              this.lastStepTime = now;
            }
          }
          else
          {
            // Once the threshold is passed, launchSelected runs on every later update of this
            // page.
            launchSelected();
          }
        }
        // Runs on every content-page update, including pages other than 6 and 7. Layer 0 is then
        // flagged through setLayer.
        scrollList();
        MenuScreen2.controller.setLayer((byte)0, true);
      }
      break;
    }
    if (gameState.enabled)
    {
      return false;
    }
    if (forward != 0)
    {
      boolean handled;
      if ((handled = super.handleStateEvents(event, state)) && (missionEntered != 0))
      {
        // The test needs the widest label's margin on each side to hold the cursor and its 5 px
        // gap. With Screen.width 176 and cursorWidth 12, a label width of 140 leaves 18 - 5 - 12 =
        // 1, which fits. A width of 142 leaves 17 - 17 = 0, which sets overflowing.
        int labelWidth = MenuScreen2.maxStringWidth(missionLabels);
        // labels too wide for the single-line list switch to the two-line layout
        this.overflowing = ((Screen.width - labelWidth) / 2 - 5 - this.cursorWidth <= 0);
      }
      return handled;
    }
    return true;
  }

  /**
   * Draws only layer 0 for each handled state; other layers draw nothing. Returns false when the
   * controller's enabled flag ends up set, and true otherwise.
   */
  public final boolean drawScreen(Graphics graphics, byte layer, byte state)
  {
    // Both counts are computed lazily, on the first draw where they are 0, from the height below
    // the top bar with 32 px reserved at the bottom. With height 208, topHeight 30 and lineHeight
    // 12: visibleRows is 146 / 24 = 6 and visibleCount is 146 / 12 = 12.
    if (this.visibleRows == 0)
      this.visibleRows = ((Screen.height - MenuScreen2.topHeight - 32) / (this.lineHeight << 1));
    if (this.visibleCount == 0)
      this.visibleCount = ((Screen.height - MenuScreen2.topHeight - 32) / this.lineHeight);
    // Reset each frame, so rich text is vertically unbounded unless a case narrows textTop and
    // textBottom.
    this.textTop = 0;
    this.textBottom = Screen.height;
    graphics.setFont(menuFont);
    GameState gameState;
    (gameState = MenuScreen2.controller).enabled = false;
    switch (state)
    {
    case 51:
      gameState.setName("Controller.STATE_MENU_MISSION");
      if (layer == 0)
      {
        drawHeaderFooter(graphics, 13, 3, 1);

        // The two-line list uses its own cursor. The single-line list gets a cursor of {0,
        // missionIndex}, so it never scrolls.
        if (this.overflowing)
          drawPairedList(graphics, 0, missionLabels, this.selection, -1, -1, -4523, false);
        else
          drawList(graphics, 4, missionLabels, new int[] { 0, missionIndex }, -1, -1, -4523, false);
      }
      break;
    case 17:
      gameState.setName("Controller.STATE_MENU_CONTENT");
      if (layer == 0)
      {
        // Pages 6 and 7 scroll by pixels through scrollPos. Any other page scrolls by whole lines
        // through scrollOffset and gets a header and footer.
        int scrolling = 1;
        if (MenuScreen2.contentPage == 6)
        {
          // drawWrapped skips any word whose pen y is above textTop. This is the same threshold at
          // which handleStateEvents stops scrolling.
          this.textTop = (this.scrollLimit - this.itemCount * this.lineHeight);
          this.textBottom = Screen.height;
          int limit = this.scrollLimit;
          drawBackdrop(graphics, 12, 3, -1, contentImage);
          // The avatar sits at x 10 with its bottom edge on the viewport's top edge.
          graphics.drawImage(avatarImage, 10, limit - avatarImage.getHeight(), 0);
          // The text shows from the viewport top down to 50 px above the screen bottom.
          graphics.setClip(0, limit, Screen.width, Screen.height - limit - 50);
        }
        else if (MenuScreen2.contentPage == 7)
        {
          this.textTop = (this.scrollLimit - this.itemCount * this.lineHeight);
          this.textBottom = Screen.height;
          drawBackdrop(graphics, -1, 3, -1, contentImage);
          // The epilogue clip runs from y 60 with height Screen.height - 110, so it also ends 50
          // px above the bottom: 60 + H - 110 = H - 50.
          graphics.setClip(0, this.scrollLimit, Screen.width, Screen.height - 110);
        }
        else
        {
          scrolling = 0;
        }

        if (scrolling != 0)
        {
          // drawAll is true only on the measuring frame, so drawWrapped keeps laying out lines it
          // does not draw, and penY ends below the last line.
          drawRichText(graphics, MenuScreen2.resultText, 10, this.scrollPos, this.scrollOffset == 0);
          if (this.scrollOffset == 0)
          {
            // Measured only while scrollOffset is 0, when drawAll lets layout run to the end. penY
            // minus the start y is the text height, rounded up to whole lines. With lineHeight 12
            // and a height of 250 that is 20 + 1 = 21, plus 3 spare lines = 24. Setting
            // scrollOffset to -1 stops later frames from measuring again.
            this.itemCount = ((this.penY - this.scrollPos) / this.lineHeight);

            if ((this.penY - this.scrollPos) % this.lineHeight > 0)
              this.itemCount += 1;

            this.itemCount += 3;
            this.scrollOffset = -1;
          }
        }
        else
        {
          // The page header is taken from pageHeaders, indexed by contentPage.
          drawHeaderFooter(graphics, pageHeaders[MenuScreen2.contentPage], -1, 2);
          this.textTop = MenuScreen2.topHeight;
          this.textBottom = (Screen.height - 32);
          // The clip shows exactly visibleCount whole lines under the top bar.
          graphics.setClip(0, MenuScreen2.topHeight, Screen.width, this.visibleCount * this.lineHeight);

          // The start y is topHeight moved by scrollOffset whole lines. Measuring happens only
          // when scrollOffset is 0, when the text starts at topHeight, so itemCount becomes the
          // total number of lines, rounded up.
          drawRichText(graphics, MenuScreen2.resultText, 0, MenuScreen2.topHeight + this.lineHeight * this.scrollOffset, this.scrollOffset == 0);
          if (this.scrollOffset == 0)
          {
            this.itemCount = ((this.penY - MenuScreen2.topHeight) / this.lineHeight);

            if ((this.penY - MenuScreen2.topHeight) % this.lineHeight > 0)
              this.itemCount += 1;
          }

          // Arrows are shown only when the text has more lines than the clip shows.
          if (this.itemCount > this.visibleCount)
          {
            drawScrollArrows(graphics);
          }
        }
      }
      break;

    // These cases fall through one after another into the single drawing path under case 34. All
    // of these states are drawn the same way.
    case 20:
      gameState.setName("Controller.STATE_MENU_SELECT_FACTION");
    case 8:
      gameState.setName("Controller.STATE_GAME_INIT");
    case 9:
      gameState.setName("Controller.STATE_GAME_SET_FACTION");
    case 10:
      gameState.setName("Controller.STATE_GAME_REQUESTING_OTA");
    case 11:
      gameState.setName("Controller.STATE_GAME_LOADING_MAP");
    case 12:
      gameState.setName("Controller.STATE_GAME_WAITING_INIT_WORLD");
    case 13:
      gameState.setName("Controller.STATE_GAME_INIT_WORLD");
    case 14:
      gameState.setName("Controller.STATE_GAME_WAITING_FOR_START");
    case 3:
      gameState.setName("Controller.STATE_GAME_LOADING");
    case 29:
      gameState.setName("Controller.STATE_INIT_PROXY");
    case 30:
      gameState.setName("Controller.STATE_CREATE_GAME");
    case 31:
      gameState.setName("Controller.STATE_JOIN_GAME");
    case 32:
      gameState.setName("Controller.STATE_GET_MAP_DATA");
    case 33:
      gameState.setName("Controller.STATE_SUBSCRIBE_GAME_UPDATE");
    case 34:
      gameState.setName("Controller.STATE_QUICK_MATCH");
      if (layer == 0)
      {
        // A plain waiting screen (spinner and string 37) replaces everything else while
        // Session.mode is 1, the session is busy, or skirmishStep is 6.
        if ((Session.mode == 1) || (Session.busy) || (MenuScreen2.skirmishStep == 6))
        {
          drawHeaderFooter(graphics, -1, -1, -1);
          drawSpinner(graphics, Strings.get(37), -1);
        }
        else
        {
          // The footer and header depend on pendingState. For pending state 0, the header also
          // depends on whether a local side has been set.
          switch (MenuScreen2.pendingState)
          {
          case 0:
            if (BattleState.localSide == -1)
            {
              drawHeaderFooter(graphics, 6, 0, 1);
              break;
            }
            drawHeaderFooter(graphics, 15, 0, 1);
            break;
          case 1:
            drawHeaderFooter(graphics, -1, -1, 1);
            break;
          case 2:
            drawHeaderFooter(graphics, 7, -1, -1);
            break;
          case 3:
            drawHeaderFooter(graphics, -1, -1, -1);
          }

          // Phase 0 draws two avatars with faction names and arrows. Phases 1 and 3 draw one
          // centred avatar and a spinner. Phase 2 draws two avatars, a versus image, a map and
          // either a countdown or a spinner.
          int phase = MenuScreen2.pendingState;
          String leftName = null;
          String rightName = null;
          Image rightImage = null;
          if (phase == 2)
          {
            // Sides are 1-based indexes into avatarNames. When a battle instance exists, the side
            // is taken from its current unit instead of localSide.
            int side = BattleState.localSide;

            if (BattleState.getInstance() != null)
            {
              side = BattleState.sideOf(BattleState.currentUnit());
            }
            int otherSide = BattleState.otherSide(BattleState.currentUnit());
            leftName = this.avatarNames[(side - 1)];

            // If otherSide indexes outside avatarNames, the exception is swallowed and rightName
            // stays null.
            try
            {
              rightName = this.avatarNames[(otherSide - 1)];
            }
            catch (Exception ignored)
            {
            }
          }
          else if (phase == 0)
          {
            // The faction chosen in factionIndex[1] uses its normal avatar and the other faction
            // uses its gray variant.
            leftName = this.factionIndex[1] == 0 ? this.avatarNames[0] : this.avatarGrayNames[0];
            rightName = this.factionIndex[1] == 1 ? this.avatarNames[1] : this.avatarGrayNames[1];
          }
          else if ((phase == 1) || (phase == 3))
          {
            // Only the chosen faction's avatar is shown. A factionIndex[1] other than 0 or 1
            // leaves leftName null.
            switch (this.factionIndex[1])
            {
            case 0:
              leftName = this.avatarNames[0];
              break;
            case 1:
              leftName = this.avatarNames[1];
            }
          }
          Image leftImage = MenuScreen2.controller.get(leftName);

          if (rightName != null)
          {
            rightImage = MenuScreen2.controller.get(rightName);
          }
          int avatarWidth = leftImage.getWidth();
          int avatarHeight = leftImage.getHeight();
          // Avatars start two lines below the top bar.
          int avatarY = MenuScreen2.topHeight + (this.lineHeight << 1);

          int avatarX;
          // Phases 1 and 3 show a single centred avatar. The other phases place two avatars
          // mirrored about the centre, hArrowWidth * 2 from each edge.
          if ((phase != 1) && (phase != 3))
            avatarX = this.hArrowWidth << 1;
          else
            avatarX = (Screen.width - avatarWidth) / 2;

          graphics.drawImage(leftImage, avatarX, avatarY, 0);

          if (phase == 0)
          {
            // Centres the faction name under the middle of the left avatar.
            int labelX = avatarX + leftImage.getWidth() / 2 - MenuScreen2.menuFont.stringWidth(MenuScreen2.factionNames[0]) / 2;

            // The chosen faction's name is wrapped in a different style tag from the other's.
            // setTextStyle turns the tag into a font and colour.
            drawTextAt(graphics, (this.factionIndex[1] == 0 ? "<!Y>" : "<!W>") + MenuScreen2.factionNames[0] + "</>", labelX, avatarY + leftImage.getHeight() + this.lineHeight);
          }

          if ((phase != 1) && (phase != 3))
          {
            // Mirrors the left avatar: its right edge sits avatarX in from the screen's right
            // edge. The left avatar's width is used for both sides.
            graphics.drawImage(rightImage, Screen.width - avatarWidth - avatarX, avatarY, 0);

            if (phase == 0)
            {
              int labelX = Screen.width - avatarWidth - avatarX + avatarWidth / 2 - MenuScreen2.menuFont.stringWidth(MenuScreen2.factionNames[1]) / 2;

              drawTextAt(graphics, (this.factionIndex[1] == 1 ? "<!Y>" : "<!W>") + MenuScreen2.factionNames[1] + "</>", labelX, avatarY + leftImage.getHeight() + this.lineHeight);
            }
          }

          if (phase == 0)
          {
            // The arrows sit hArrowWidth in from each edge and are centred on the avatars' height.
            // With hArrowWidth 15, the left arrow covers x 15 to 30 and the avatar starts at 30;
            // the right arrow starts at Screen.width - 30.
            drawArrow(graphics, this.hArrowWidth, avatarY + (leftImage.getHeight() - this.hArrowHeight) / 2, MenuScreen2.arrowLeft);

            drawArrow(graphics, Screen.width - (this.hArrowWidth << 1), avatarY + (rightImage.getHeight() - this.hArrowHeight) / 2, MenuScreen2.arrowRight);
          }

          Font font = MenuScreen2.menuFont;
          graphics.setFont(font);
          int fontHeight = font.getHeight();
          // Captions and the opponent name go two font heights above the avatars.
          int textY = avatarY - (fontHeight << 1);
          int frameY = 0;
          int frameHeight = 0;
          if (phase == 2)
          {
            // The versus image is a third of a line below the caption line, and the map frame sits
            // directly under it.
            int vsY = textY + this.lineHeight / 3;

            Image vsImage = MenuScreen2.controller.get("ui_vs");
            graphics.drawImage(vsImage, (Screen.width - vsImage.getWidth()) / 2, vsY, 0);

            Image frameImage = MenuScreen2.controller.get("ui_mapicoframe");
            frameHeight = frameImage.getHeight();
            int frameX = (Screen.width - frameImage.getWidth()) / 2;

            frameY = vsY + vsImage.getHeight();
            graphics.drawImage(frameImage, frameX, frameY, 0);
            String opponentName = "";

            // The opponent's name depends on menuMode. Modes 1 and 4 leave it blank, mode 0 reads
            // it from the battle variables, and modes 2 and 3 use the current unit's name. Any
            // exception leaves it blank.
            if ((this.menuMode == 1) || (this.menuMode == 4))
            {
              opponentName = "";
            }
            else if (this.menuMode == 0)
            {
              try
              {
                opponentName = BattleState.getInstance().getVariables().getString(0, 1);
              }
              catch (Exception ignored)
              {
              }
            }
            else if ((this.menuMode == 2) || (this.menuMode == 3))
            {
              try
              {
                opponentName = BattleState.unitName(BattleState.currentUnit());
              }
              catch (Exception ignored)
              {
              }
            }
            // Centres the name over the right avatar.
            int nameX = Screen.width - avatarWidth / 2 - avatarX;
            drawTextAt(graphics, "<!O>" + opponentName + "</>", nameX - font.stringWidth(opponentName) / 2, textY);
          }
          else if ((phase == 0) || (phase == 1) || (phase == 3))
          {
            String caption = null;

            // Phase 0 with a local side already set shows string 69. Otherwise BattleState.hint is
            // shown if it is not null.
            if ((phase == 0) && (BattleState.localSide != -1))
              caption = Strings.get(69);
            else if (BattleState.hint != null)
              caption = BattleState.hint;

            if (caption != null)
            {
              drawTextAt(graphics, "<!O>" + caption + "</>", (Screen.width - font.stringWidth(caption)) / 2, textY);
            }
          }

          if (phase == 2)
          {
            Image mapIcon = null;
            String mapName = null;

            // menuMode picks the map: the campaign row for modes 1 and 4, the selected summary for
            // mode 3, and the opponent's row for mode 2. Rows keep the icon at [0] and the name at
            // [2]. Mode 0 has no icon, so the map label below is not drawn and textY is not moved
            // down.
            if (((this.menuMode == 1) || (this.menuMode == 4)) && (MenuScreen2.campaignName != null))
            {
              Object[] row = MenuScreen2.findRow(MenuScreen2.campaignName);
              mapIcon = (Image)row[0];
              mapName = (String)row[2];
            }
            else if (this.menuMode == 3)
            {
              mapIcon = (Image)MenuScreen2.mapSummaries[this.mapIndex[1]][0];
              mapName = (String)MenuScreen2.mapSummaries[this.mapIndex[1]][2];
            }
            else if (this.menuMode == 2)
            {
              Object[] row = MenuScreen2.findRow(BattleState.opponentId);
              mapIcon = (Image)row[0];
              mapName = (String)row[2];
            }
            else if (this.menuMode == 0)
            {
              mapIcon = null;
              mapName = Strings.get(46);
            }
            if (mapIcon != null)
            {
              graphics.drawImage(mapIcon, (Screen.width - mapIcon.getWidth()) / 2, frameY + (frameHeight - mapIcon.getHeight()) / 2, 0);

              int labelX = avatarX + leftImage.getWidth() / 3;
              // Moves the text line below the avatars before drawing the map label.
              textY += avatarHeight + fontHeight * 7 / 2;
              drawTextAt(graphics, Strings.get(35) + ": <!Y>" + mapName + "</>", labelX + 4, textY + (fontHeight << 1));
            }

            // skirmishStep 6 has already gone to the waiting branch above, so only steps 1 to 5
            // choose a countdown digit here.
            if ((MenuScreen2.skirmishStep >= 1) && (MenuScreen2.skirmishStep <= 6))
            {
              int countdownY = textY + fontHeight * 3;
              graphics.setFont(MenuScreen2.menuFont);
              graphics.setColor(headerColor);
              String countdownLabel = Strings.get(89);
              graphics.drawString(countdownLabel, (Screen.width - MenuScreen2.menuFont.stringWidth(countdownLabel)) / 2, countdownY, 0);

              // one 9px wide digit per countdown step
              Image digits = MenuScreen2.controller.get("ui_cd");
              // A 9 by 14 clip shows one digit. The strip is shifted left by 9 * (skirmishStep -
              // 1); for step 3 that is 18 px, which shows the third digit.
              graphics.setClip((Screen.width - 9) / 2, countdownY + MenuScreen2.menuFont.getHeight() + 5, 9, 14);

              graphics.drawImage(digits, (Screen.width - 9) / 2 - 9 * (MenuScreen2.skirmishStep - 1), countdownY + MenuScreen2.menuFont.getHeight() + 5, 0);

              graphics.setClip(0, 0, Screen.width, Screen.height);
            }
            else
            {
              // Without a countdown, a spinner captioned with string 37 goes three font heights
              // below the map label.
              drawSpinner(graphics, Strings.get(37), textY + fontHeight * 3 + 4);
            }
          }
          else if ((phase == 1) || (phase == 3))
          {
            drawSpinner(graphics, Strings.get(47), -1);
          }
        }
      }
      break;

    case 47:
      gameState.setName("Controller.STATE_MENU_PRACTICE_LEVEL");
      if (layer == 0)
      {
        // Practice levels use a centred-item list with the shared practice cursor.
        drawHeaderFooter(graphics, 14, 0, 2);
        drawList(graphics, 1, practiceLabels, practiceSelection, -1, -1, -4523, false);
      }
      break;

    case 25:
      gameState.setName("Controller.STATE_MENU_MESSAGE");
      if (layer == 0)
      {
        drawHeaderFooter(graphics, -1, -1, 2);

        if (MenuScreen2.messageText != null)
        {
          graphics.setColor(headerColor);
          graphics.setFont(menuFont);
          // The message is drawn as rich text from x 0, roughly centred vertically on one line's
          // height.
          drawTextAt(graphics, MenuScreen2.messageText, 0, (Screen.height - this.lineHeight) / 2);
        }
      }
      break;
    case 45:
      gameState.setName("Controller.STATE_MENU_GOTO_URL");
      if (layer == 0)
      {
        drawHeaderFooter(graphics, -1, 3, 1);
        graphics.setColor(headerColor);
        graphics.setFont(menuFont);
        // The prompt starts two lines below the top bar and wraps at the screen width.
        drawTextAt(graphics, Strings.get(3), 0, MenuScreen2.topHeight + (this.lineHeight << 1));
      }
      break;

    case 38:
      gameState.setName("Controller.STATE_MENU_EXIT");
      if (layer == 0)
      {
        drawHeaderFooter(graphics, 1, 3, 1);
        graphics.setColor(headerColor);
        graphics.setFont(menuFont);
        // The exit question is drawn at mid-screen as rich text.
        drawTextAt(graphics, Strings.get(0), 0, (Screen.height - this.lineHeight) / 2);
      }
      break;

    case 42:
      gameState.setName("Controller.STATE_MENU_TUTORIAL");
      if (layer == 0)
      {
        drawHeaderFooter(graphics, 10, 0, 2);
        // Tutorials use a left-aligned list with the tutorial cursor.
        drawList(graphics, 4, tutorialLabels, tutorialIndex, -1, -1, -4523, false);
      }
      break;
    case 27:
      gameState.setName("Controller.STATE_MENU_OFFLINE");
      if (layer == 0)
      {
        drawHeaderFooter(graphics, 0, 0, 0);
        graphics.setColor(headerColor);
        // The offline menu uses a centred-item list with selectionIndex.
        drawList(graphics, 1, labels, selectionIndex, -1, -1, -4523, false);
      }
      break;
    case 28:
      gameState.setName("Controller.STATE_MENU_OPTIONS");
      if (layer == 0)
      {
        drawHeaderFooter(graphics, 2, 0, 2);
        graphics.setColor(headerColor);
        // The options menu uses a centred-item list with optionIndex.
        drawList(graphics, 1, optionLabels, this.optionIndex, -1, -1, -4523, false);
      }
      break;
    case 19:
      gameState.setName("Controller.STATE_MENU_SELECT_MAP");
      if (layer == 0)
      {
        drawHeaderFooter(graphics, 8, 0, 1);
        graphics.setColor(headerColor);

        if (MenuScreen2.mapSummaries != null)
        {
          // A map summary row holds the map id at [1], its name at [2] and an optional extra field
          // at [3]. The current row is chosen by mapIndex[1].
          String mapId = (String)MenuScreen2.mapSummaries[mapIndex[1]][1];
          String mapName = (String)MenuScreen2.mapSummaries[mapIndex[1]][2];
          // The width is measured on the text without the style tags, so the visible text is
          // centred.
          drawTextAt(graphics, Strings.get(35) + ": <!Y>" + mapName + "</>", (Screen.width - MenuScreen2.menuFont.stringWidth(Strings.get(35) + ": " + mapName)) / 2, MenuScreen2.topHeight + this.lineHeight);

          // The second line appears only when field [3] is present and not blank after trimming.
          if ((MenuScreen2.mapSummaries[mapIndex[1]][3] != null) && (!"".equals(((String)MenuScreen2.mapSummaries[mapIndex[1]][3]).trim())))
          {
            drawTextAt(graphics, Strings.get(36) + ": <!Y>" + MenuScreen2.mapSummaries[mapIndex[1]][3] + "</>", (Screen.width - MenuScreen2.menuFont.stringWidth(Strings.get(36) + ": " + MenuScreen2.mapSummaries[mapIndex[1]][3])) / 2, MenuScreen2.topHeight + (this.lineHeight << 1));
          }

          Image frameImage = MenuScreen2.controller.get("ui_mapicoframe");
          int frameX = (Screen.width - frameImage.getWidth()) / 2;
          int frameY = MenuScreen2.topHeight + this.lineHeight * 3;
          graphics.drawImage(frameImage, frameX, frameY, 0);

          // The row found by map id supplies the icon at [0] and the description text at [4].
          Object[] row = MenuScreen2.findRow(mapId);
          Image mapIcon = (Image)row[0];
          int iconX = (Screen.width - mapIcon.getWidth()) / 2;
          int iconY = frameY + (frameImage.getHeight() - mapIcon.getHeight()) / 2;
          graphics.drawImage(mapIcon, iconX, iconY, 0);

          // The two arrows sit just outside the frame's left and right edges, centred on the
          // icon's height.
          int arrowY = iconY + (mapIcon.getHeight() - this.hArrowHeight) / 2;
          drawArrow(graphics, frameX - this.hArrowWidth, arrowY, MenuScreen2.arrowLeft);
          drawArrow(graphics, frameX + frameImage.getWidth(), arrowY, MenuScreen2.arrowRight);

          drawTextAt(graphics, (String)row[4], 4, frameY + frameImage.getHeight() + this.lineHeight);
        }
      }
      break;

    case 36:
      gameState.setName("Controller.STATE_MENU_RESULT");
      if (layer == 0)
      {
        drawHeaderFooter(graphics, 9, 3, -1);
        int top = MenuScreen2.topHeight;
        String rightName = null;
        // Uses the same 1-based side lookup as the matchmaking versus screen.
        int side = BattleState.localSide;
        if (BattleState.getInstance() != null)
        {
          side = BattleState.sideOf(BattleState.currentUnit());
        }
        int otherSide = BattleState.otherSide(BattleState.currentUnit());
        String leftName = this.avatarNames[(side - 1)];
        try
        {
          rightName = this.avatarNames[(otherSide - 1)];
        }
        catch (Exception ignored)
        {
        }
        // The two avatars sit at the top-left and top-right corners under the top bar.
        Image leftImage = MenuScreen2.controller.get(leftName);
        graphics.drawImage(leftImage, 0, top, 0);
        Image rightImage = MenuScreen2.controller.get(rightName);
        graphics.drawImage(rightImage, Screen.width - rightImage.getWidth(), top, 0);

        // The win or lose banner is centred horizontally, with its top two lines' height above the
        // avatars' vertical middle.
        int bannerY = top + (leftImage.getHeight() - (this.lineHeight << 1)) / 2;
        Image banner = MenuScreen2.controller.get(this.resultWin ? "ui_win" : "ui_lose");
        graphics.drawImage(banner, (Screen.width - banner.getWidth()) / 2, bannerY, 0);

        String timeText = Strings.get(38) + ": <!Y>" + this.resultMinutes + "':" + this.resultSeconds + "\"</>";
        // timeText's width includes the "<!Y></>" tags, which are not drawn, so their width is
        // added back to centre the visible text.
        drawTextAt(graphics, timeText, (Screen.width - MenuScreen2.menuFont.stringWidth(timeText) + MenuScreen2.menuFont.stringWidth("<!Y></>")) / 2, bannerY + this.lineHeight + 4);

        int tableY = top + (leftImage.getHeight() + this.lineHeight);
        int[] selectedColors = { -4523, -4523, -4523 };
        int[] headerColors = { -26368, -26368, -26368 };
        int[] alignments = { 4, 1, 8 };
        int[] columnWeights = { 1, 1, 1 };
        // Counts how many 20 px rows fit between the table top and a 32 px margin at the bottom.
        this.resultCount = ((Screen.height - tableY - 32) / 20);
        // The table uses three equal columns aligned left, centre and right, 16 px cells and a 4
        // px padding, with resultIndex as the cursor.
        drawTable(graphics, this.resultIndex, this.resultNames, this.resultRows, columnWeights, selectedColors, headerColors, null, alignments, 4, tableY, Screen.width - 8, 16, this.resultCount, 4);
      }
      break;

    case 50:
      gameState.setName("Controller.STATE_MENU_CAMPAIGN");
      // Drawn only when campaignEnabled equals campaignOn; otherwise nothing is drawn for this
      // state.
      if ((layer == 0) && (MenuScreen2.campaignEnabled == MenuScreen2.campaignOn))
      {
        drawHeaderFooter(graphics, 11, 3, 1);
        drawList(graphics, 4, campaignLabels, new int[] { 0, MenuScreen2.campaignIndex }, -1, -1, -4523, false);
      }
      break;
    }

    if (gameState.enabled)
    {
      return false;
    }
    return true;
  }

  // Draws a header row followed by the visible part of the table rows.
  private void drawTable(Graphics graphics, int[] cursor, Object[] header, Object[][] rows, int[] columnWeights, int[] selectedColors, int[] headerColors, int[][] cellColors, int[] alignments, int x, int top, int width, int cellHeight, int visibleRows, int padding)
  {
    int totalWeight = 0;
    for (int column = 0; column < columnWeights.length; column++)
    {
      totalWeight += columnWeights[column];
    }
    int unitWidth = width / totalWeight;
    Object[] row = header;
    // rowIndex, line and drawnRows start one step back, so the increments after the header pass
    // bring them to the first data row.
    int rowIndex = cursor == null ? -1 : cursor[0] - 1;
    int drawnRows = -1;
    int cellX = 8;
    int lineY = top;
    int line = -1;
    while (true)
    {
      Font font = MenuScreen2.menuFont;
      graphics.setFont(font);
      if (row != null)
      {
        int maxLines = 0;
        for (int column = 0; column < row.length; column++)
        {
          if (row[column] != null)
          {
            if ((row[column] instanceof String[]) || (row[column] instanceof String))
            {
              // A String[] cell draws one line per element, lineHeight apart. lineY is restored
              // afterwards, so every column starts at the same row top.
              boolean multiLine = false;
              String text = "";
              int lineCount = 0;

              if (row[column] instanceof String[])
              {
                lineCount = ((String[])row[column]).length;
                multiLine = true;
                text = ((String[])row[column])[0].toString();
              }
              else if (row[column] instanceof String)
              {
                lineCount = 1;
                multiLine = false;
                text = row[column].toString();
              }
              maxLines = Math.max(maxLines, lineCount);

              int savedY = lineY;

              for (int lineNo = 0; lineNo < lineCount; lineNo++)
              {
                int color = -1;
                // Colour priority is header colours for the header row, then selected colours for
                // the cursor row. Any remaining -1 falls back to headerColor.
                if (row == header)
                  color = headerColors[column];
                else if ((cursor != null) && (line == cursor[1]))
                  color = selectedColors[column];
                if (color == -1)
                  color = headerColor;
                graphics.setColor(color);
                int textY = lineY + (this.rowHeight - this.lineHeight) / 2;

                // Alignment bit 1 centres the text, bit 8 right-aligns it with a 4 px inset, and
                // anything else left-aligns it at the cell edge.
                if ((alignments[column] & 0x1) == 1)
                  graphics.drawString(text, cellX + (columnWeights[column] * unitWidth - font.stringWidth(text)) / 2, textY, Graphics.TOP | Graphics.LEFT);
                else if ((alignments[column] & 0x8) == 8)
                  graphics.drawString(text, cellX + columnWeights[column] * unitWidth - font.stringWidth(text) - 4, textY, Graphics.TOP | Graphics.LEFT);
                else
                  graphics.drawString(text, cellX, textY, Graphics.TOP | Graphics.LEFT);

                if (!multiLine)
                {
                  break;
                }
                if (lineNo + 1 < lineCount)
                  text = ((String[])row[column])[(lineNo + 1)].toString();
                lineY += this.lineHeight;
              }
              lineY = savedY;
            }
            else if (row[column] instanceof Image)
            {
              Image image;
              // An Image cell draws a 77 by 12 band from "ui_result", chosen by the data row
              // index, instead of the cell's own image. Row 2, for example, shifts the strip up 24
              // px.
              if ((image = controller.get("ui_result")) != null)
              {
                graphics.setClip((Screen.width - 77) / 2, lineY + (this.rowHeight - 12) / 2, 77, 12);
                graphics.drawImage(image, (Screen.width - 77) / 2, lineY + (this.rowHeight - 12) / 2 - rowIndex * 12, 0);
                graphics.setClip(0, 0, Screen.width, Screen.height);
              }
            }
            else
            {
              Image image;
              if ((row[column] instanceof Image) && ((image = (Image)row[column]) != null))
              {
                if (alignments[column] == 1)
                  graphics.drawImage(image, cellX + (columnWeights[column] * unitWidth - image.getWidth()) / 2, lineY + (this.rowHeight - image.getHeight()) / 2, 0);
                else if (alignments[column] == 8)
                  graphics.drawImage(image, cellX + columnWeights[column] * unitWidth - image.getWidth(), lineY + (this.rowHeight - image.getHeight()) / 2, 0);
                else
                  graphics.drawImage(image, cellX, lineY + (this.rowHeight - image.getHeight()) / 2, 0);
              }
            }
          }
          cellX += columnWeights[column] * unitWidth;
        }
        cellX = 8;
        // Each row advances by its tallest cell's line count times lineHeight, but never less than
        // 20 px.
        lineY += Math.max(20, maxLines * this.lineHeight);
      }

      rowIndex++;
      line++;
      drawnRows++;
      // Stops after visibleRows - 1 data rows, when there are no rows (header only), or at the end
      // of rows.
      if ((drawnRows >= visibleRows - 1) || (rows == null) || (rowIndex >= rows.length))
      {
        break;
      }
      row = rows[rowIndex];
    }

    // Arrows are shown when there are more data rows than the table can show.
    if ((rows != null) && (rows.length > visibleRows - 1))
      drawScrollArrows(graphics);
  }

  /**
   * drawBackdrop with the default background.
   */
  public static void drawHeaderFooter(Graphics graphics, int header, int leftKey, int rightKey)
  {
    drawBackdrop(graphics, header, leftKey, rightKey, null);
  }

  /**
   * Clears to black and draws the background (cardBackground when none is given), centred at y 64.
   * header -2 omits the top image, and -1 or -2 omit the title. The title and both footer labels
   * are 12 px bands cut from vertical strips, chosen by shifting the strip up index * 12 inside a
   * 12 px clip. A key of -1 omits that footer side. The clip is reset to the
   * full screen before returning.
   */
  private static void drawBackdrop(Graphics graphics, int header, int leftKey, int rightKey, Image background)
  {
    graphics.setColor(-16777216);
    graphics.fillRect(0, 0, Screen.width, Screen.height);

    if (background == null)
    {
      background = cardBackground;
    }
    graphics.drawImage(background, Screen.centerX, 64, Graphics.TOP | Graphics.HCENTER);

    // header -2 also leaves out the top bar image.
    if (header != -2)
    {
      graphics.drawImage(topImage, (Screen.width - topImage.getWidth()) / 2, 0, 0);
    }

    graphics.setColor(headerColor);

    Image image;
    int top;
    if ((header != -1) && (header != -2))
    {
      image = controller.get("ui_header_SP");

      int left = (Screen.width - image.getWidth()) / 2;
      graphics.setClip(left, 6, 95, 12);
      // The title strip is moved up by 12 px per header index inside the 95 by 12 clip; header 13,
      // for example, moves it up 156 px.
      graphics.drawImage(image, left, 6 - header * 12, 0);
    }

    if (leftKey != -1)
    {
      graphics.setClip(0, 0, Screen.width, Screen.height);
      image = controller.get("ui_btmL");
      graphics.drawImage(image, 0, Screen.height - image.getHeight(), 0);

      // Footer labels sit 17 px above the screen bottom, each in a 54 by 12 clip.
      top = Screen.height - 17;
      graphics.setClip(14, top, 54, 12);
      graphics.drawImage(footerLeftImage, 14, top - 12 * leftKey, 0);
    }

    if (rightKey != -1)
    {
      graphics.setClip(0, 0, Screen.width, Screen.height);

      image = controller.get("ui_btmR");

      graphics.drawImage(image, Screen.width - image.getWidth(), Screen.height - image.getHeight(), 0);

      // The right label is placed 15 px in from the right edge, measured by the full width of
      // footerRightImage.
      int left = Screen.width - footerRightImage.getWidth() - 15;
      top = Screen.height - 17;
      graphics.setClip(left, top, 54, 12);
      graphics.drawImage(footerRightImage, left, top - rightKey * 12, 0);
    }

    graphics.setClip(0, 0, Screen.width, Screen.height);
  }

  /**
   * Rich text with drawAll true, so layout never stops early at textBottom.
   */
  private void drawTextAt(Graphics graphics, String text, int x, int y)
  {
    drawRichText(graphics, text, x, y, true);
  }

  // Text may contain <!TAG>...</> spans that switch the font or embed an image.
  private void drawRichText(Graphics graphics, String text, int x, int y, boolean drawAll)
  {
    // The pen starts at (x, y), and textLeft becomes x, so wrapped lines return to x. The caller's
    // colour is restored on each exit path that does not return early.
    int savedColor = graphics.getColor();
    int tagStart;
    int pos = 0;
    this.penX = x;
    this.penY = y;
    textLeft = x;

    while ((tagStart = text.indexOf("<!", pos)) != -1)
    {
      graphics.setColor(headerColor);
      // Plain text before a tag uses menuFont and headerColor. When drawAll is false and the run
      // passes textBottom, the rest of the text is skipped.
      if ((tagStart - pos > 0) && (drawWrapped(graphics, menuFont, text, pos, tagStart - pos, drawAll)) && (!drawAll))
      {
        return;
      }

      int tagEnd = text.indexOf(">", tagStart + 2);
      // setTextStyle turns the tag name into a font and sets imageTag for image spans.
      Font font = setTextStyle(graphics, text.substring(tagStart + 2, tagEnd));
      int closeTag = text.indexOf("</>", tagEnd + 1);
      // For an image span, the body is the image name. The image is centred on its own line one
      // font height down, and the pen then moves below it to the left margin.
      if (this.imageTag)
      {
        Image image = controller.get(text.substring(tagEnd + 1, closeTag));
        this.penY += font.getHeight();

        graphics.drawImage(image, (Screen.width - image.getWidth()) / 2, this.penY, 0);

        this.penX = textLeft;
        this.penY += image.getHeight();
      }
      else if ((drawWrapped(graphics, font, text, tagEnd + 1, closeTag - (tagEnd + 1), drawAll)) && (!drawAll))
      {
        return;
      }

      // Skips the three characters of "</>" and restores the colour that setTextStyle changed.
      pos = closeTag + 3;
      graphics.setColor(savedColor);
    }

    // Text after the last span is drawn in menuFont with headerColor.
    if (pos < text.length())
    {
      Font font = menuFont;
      graphics.setColor(headerColor);
      drawWrapped(graphics, font, text, pos, text.length() - pos, drawAll);
    }

    graphics.setColor(savedColor);
  }

  // Returns true when the text ran past the bottom limit.
  private boolean drawWrapped(Graphics graphics, Font font, String text, int start, int length, boolean drawAll)
  {
    graphics.setFont(font);
    int pos = start;

    int spaceWidth = font.charWidth(' ');
    boolean hadLineBreak = false;
    int lineBreak;
    while (((lineBreak = text.indexOf("\r\n", pos)) != -1) && (lineBreak >= pos) && (lineBreak < start + length))
    {
      if ((drawWrapped(graphics, font, text, pos, lineBreak - pos, drawAll)) && (!drawAll))
      {
        return true;
      }
      this.penX = textLeft;
      this.penY += font.getHeight();
      pos = lineBreak + 2;
      hadLineBreak = true;
    }
    // After the last break, the rest of the text is wrapped recursively, and this call returns
    // without running the word loop.
    if (hadLineBreak)
    {
      if ((pos < start + length) && (drawWrapped(graphics, font, text, pos, length + start - pos, drawAll)) && (!drawAll))
      {
        return true;
      }
      return false;
    }

    int space;
    int wordWidth;
    while ((pos < start + length) && ((space = text.indexOf(" ", pos)) != -1) && (space < start + length))
    {
      wordWidth = font.substringWidth(text, pos, space - pos);

      // A word that doesn't fit moves to the next line, unless it is wider than the whole screen;
      // then it stays on the current line. For example, with width 176, penX 150 and a 30 px word:
      // 180 > 176, so it wraps.
      if ((this.penX + wordWidth > Screen.width) && (wordWidth <= Screen.width))
      {
        this.penX = textLeft;
        this.penY += font.getHeight();
      }

      // Past textBottom, drawing stops. Without drawAll, the call reports overflow at once; with
      // drawAll, layout goes on without drawing.
      if (this.penY <= this.textBottom)
      {
        if (this.penY >= this.textTop)
          graphics.drawSubstring(text, pos, space - pos, this.penX, this.penY, 0);
      }
      else if (!drawAll)
      {
        return true;
      }

      this.penX += wordWidth;

      // If the space after a word would run past the edge, the pen moves to the next line instead.
      if (this.penX + spaceWidth > Screen.width)
      {
        this.penX = textLeft;
        this.penY += font.getHeight();
      }

      if (this.penY <= this.textBottom)
      {
        // A space is drawn, and penX moved past it, only in the visible band and never at the
        // start of a line.
        if ((this.penY >= this.textTop) && (this.penX > textLeft))
        {
          graphics.drawChar(' ', this.penX, this.penY, 0);
          this.penX += spaceWidth;
        }
      }
      else if (!drawAll)
      {
        return true;
      }
      pos = space + 1;
    }

    // The last word in the range has no space after it.
    if (pos < start + length)
    {
      wordWidth = font.substringWidth(text, pos, start + length - pos);

      if ((this.penX + wordWidth > Screen.width) && (wordWidth <= Screen.width))
      {
        this.penX = textLeft;
        this.penY += font.getHeight();
      }

      if (this.penY <= this.textBottom)
      {
        if (this.penY >= this.textTop)
          graphics.drawSubstring(text, pos, start + length - pos, this.penX, this.penY, 0);
      }
      else if (!drawAll)
      {
        return true;
      }

      this.penX += wordWidth;
    }
    return false;
  }

  // Three animated 30x30 frames with a caption below.
  private void drawSpinner(Graphics graphics, String caption, int y)
  {
    Image image = controller.get("ui_waitani");

    int left = (Screen.width - 30) / 2;

    int bottom = Screen.height - 30 - footerRightImage.getHeight() - this.lineHeight;
    // y -1, or a y below the lowest allowed spot (which is above the footer and a line of
    // caption), puts the spinner at that lowest spot.
    int useBottom = (y != -1) && (y <= bottom) ? 0 : 1;

    int top = useBottom != 0 ? bottom : y;
    graphics.setClip(left, top, 30, 30);
    // The strip holds 30 px frames. The centre frame uses animFrame, the left frame (animFrame +
    // 1) % 4 and the right frame (animFrame + 2) % 4, so the three frames are out of step with
    // each other.
    graphics.drawImage(image, left - animFrame * 30, top, 0);
    graphics.setClip(left - 30, top, 30, 30);
    graphics.drawImage(image, left - 30 - (animFrame + 1) % 4 * 30, top, 0);
    graphics.setClip(left + 30, top, 30, 30);
    graphics.drawImage(image, left + 30 - (animFrame + 2) % 4 * 30, top, 0);
    graphics.setClip(0, 0, Screen.width, Screen.height);
    int captionTop = useBottom != 0 ? bottom : y;
    // The caption is centred 2 px below the spinner.
    graphics.drawString(caption, (Screen.width - menuFont.stringWidth(caption)) / 2, captionTop + 30 + 2, 0);
  }

  /**
   * Both arrows are centred horizontally: the down arrow on the bottom edge and the up arrow
   * stacked directly above it.
   */
  private void drawScrollArrows(Graphics graphics)
  {
    drawArrow(graphics, (Screen.width - this.vArrowWidth) / 2, Screen.height - this.vArrowHeight, MenuScreen2.arrowDown);
    drawArrow(graphics, (Screen.width - this.vArrowWidth) / 2, Screen.height - this.vArrowHeight - this.vArrowHeight, MenuScreen2.arrowUp);
  }

  private void drawArrow(Graphics graphics, int x, int y, int direction)
  {
    // Horizontal arrows share one strip of two hArrowWidth-wide frames, arrowLeft first and
    // arrowRight second. Vertical arrows share another strip of vArrowWidth-wide frames, arrowDown
    // first and arrowUp second. Any other direction draws nothing.
    if ((direction == MenuScreen2.arrowLeft) || (direction == MenuScreen2.arrowRight))
    {
      graphics.setClip(x, y, this.hArrowWidth, this.hArrowHeight);
      graphics.drawImage(this.arrowsHImage, x - (direction == MenuScreen2.arrowLeft ? 0 : 1) * this.hArrowWidth, y, 0);
    }
    else if ((direction == MenuScreen2.arrowUp) || (direction == MenuScreen2.arrowDown))
    {
      graphics.setClip(x, y, this.vArrowWidth, this.vArrowHeight);
      graphics.drawImage(this.arrowsVImage, x - (direction == MenuScreen2.arrowDown ? 0 : 1) * this.vArrowWidth, y, 0);
    }
    // The clip goes back to the full screen for whoever draws next.
    graphics.setClip(0, 0, Screen.width, Screen.height);
  }

  /**
   * Leaving a state needs no cleanup here.
   */
  public final void onHide(byte state)
  {
  }

  /**
   * Handles keys only for state 51. Every other state, and every key not used here, goes to
   * super.handleKeys unless the controller's enabled flag is set.
   */
  public final boolean handleKeys(int keys, byte state)
  {
    int forward = 1;
    GameState gameState;
    (gameState = MenuScreen2.controller).enabled = false;
    switch (state)
    {
    case 51:
      gameState.setName("Controller.STATE_MENU_MISSION");
      // Each branch needs bit 0 of keys and a key reported down by GameCanvas.isKeyDown for the
      // given code.
      if (((keys & 0x1) == 1) && (GameCanvas.isKeyDown(268435456)))
      {
        // Leaving the mission menu clears contentPage to -1 and sends the controller to state 27 or
        // 50, depending on campaignEnabled.
        MenuScreen2.contentPage = -1;

        if (MenuScreen2.campaignEnabled == 0)
          MenuScreen2.controller.notifyHandler((byte)27);
        else
          MenuScreen2.controller.notifyHandler((byte)50);
      }
      else if (((keys & 0x1) == 1) && (GameCanvas.isKeyDown(2097153)))
      {
        // In overflow mode, the two-line list moves its own cursor, using a page size of
        // visibleRows / 2, and redraws layer 0. In single-line mode, the key goes to the
        // superclass.
        if (this.overflowing)
        {
          MenuScreen2.scrollCursor(this.selection, missionLabels.length, this.visibleRows / 2, 1);
          MenuScreen2.controller.setLayer((byte)0, true);
          forward = 0;
        }
      }
      else if (((keys & 0x1) == 1) && (GameCanvas.isKeyDown(4194306)))
      {
        if (this.overflowing)
        {
          MenuScreen2.scrollCursor(this.selection, missionLabels.length, this.visibleRows / 2, 2);
          MenuScreen2.controller.setLayer((byte)0, true);
          forward = 0;
        }
      }
      else if (((keys & 0x1) == 1) && (GameCanvas.isKeyDown(704659472)) && (this.overflowing))
      {
        // Selecting in overflow mode starts the mission at the selection's first visible item plus
        // its offset, and also stores that index in missionIndex.
        missionIndex = (this.selection[0] + this.selection[1]);
        MenuScreen2.startMission(false, missionIndex);
        forward = 0;
      }
      break;
    }
    // If the controller's enabled flag is set after the switch, the method returns false without
    // forwarding.
    if (gameState.enabled)
    {
      return false;
    }
    if (forward != 0)
    {
      return super.handleKeys(keys, state);
    }
    return true;
  }
}
