/*
 * Full-screen MIDP canvas that draws and takes input for two modes: mode 0 shows the menu screens
 * owned by a MenuController, and mode 1 hands everything to a GameScreen. In menu mode, paint
 * reads the controller's public fields (state, timer as the highlighted row, settingsIndex,
 * scrollY, pressed) and draws the matching screen. The pointer handlers write those same fields
 * and call selectMenuItem or handleKey. Key presses are first folded into a small set of codes
 * (-6, -7, the digit keys, or 0) and then sent to whichever object the mode selects. Only paint
 * checks menu and game for null, so both must be set before input arrives in their mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    /**
     * 0 routes painting and input to menu and 1 routes them to game; the constructor starts at 0,
     * and MenuController.selectMenuItem sets midlet.canvas.mode to 1 to start play.
     */
    byte mode;
    MenuController menu;
    GameScreen game;

    public GameCanvas() {
        setFullScreenMode(true);
        mode = 0;
    }

    /**
     * In menu mode the screen is first cleared to black with a full-screen clip, then the case for
     * menu.state draws on top; a state outside 0 to 5 leaves only the black screen.
     */
    public final void paint(Graphics g) {
        if (mode == 0) {
            if (menu != null) {
                g.setColor(0);
                g.fillRect(0, 0, menu.screenWidth, menu.screenHeight);
                g.setClip(0, 0, menu.screenWidth, menu.screenHeight);
                switch (menu.state) {
                    case 0:
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, menu.screenWidth, menu.screenHeight);
                        g.setClip(0, 0, menu.screenWidth, menu.screenHeight);
                        // Shifting right by 1 halves width and height, so at the default 320x240
                        // the logo is centred at (160, 120).
                        g.drawImage(menu.logoImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 1:
                        // Centred like the logo; colour and font are set in this case but no text
                        // is drawn after them.
                        g.drawImage(menu.splashImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        g.setColor(0xffffff);
                        g.setFont(menu.plainFont);
                        break;
                    case 2:
                        g.setColor(0x460000);
                        g.fillRect(0, 0, menu.screenWidth, menu.screenHeight);
                        g.setFont(menu.boldFont);
                        g.drawImage(menu.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        for (int i = 0; i < menu.optionCount; i++) {
                            // without the extra option the list starts at "NEW GAME"
                            int item = i + (menu.optionCount == 5 ? 1 : 0);
                            // Centres the block of rows in a 240-pixel height and adds 14: with 5
                            // rows of 35 the first row sits at (240-175)/2+14 = 46 and the last at
                            // 186, and with 6 rows they run from 29 to 204.
                            int itemY = (240 - menu.optionCount * menu.itemSpacing) / 2 + i * menu.itemSpacing + 14;
                            // In state 2 menu.timer is the highlighted row, which is drawn with
                            // the second font image.
                            if (i == menu.timer) {
                                BitmapFont.drawText(menu.menuItems[item], menu.menuFontImages[1], g, 230, itemY, Graphics.HCENTER);
                            } else {
                                BitmapFont.drawText(menu.menuItems[item], menu.menuFontImages[0], g, 230, itemY, Graphics.HCENTER);
                            }
                        }
                        g.setClip(0, 0, menu.screenWidth, menu.screenHeight);
                        g.setColor(0xd82a2a);
                        g.setFont(menu.plainFont);
                        break;
                    case 3: {
                        g.drawImage(menu.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(menu.titleImages[0], 200, 30, Graphics.TOP | Graphics.HCENTER);
                        // settings[0] picks menuItems 6 or 7, so the row reads SOUND OFF unless
                        // the stored value is exactly 1.
                        int soundItem = 6 + (menu.midlet.settings[0] == 1 ? 1 : 0);
                        if (menu.settingsIndex == 0) {
                            BitmapFont.drawText(menu.menuItems[soundItem], menu.menuFontImages[1], g, 200, 90, Graphics.HCENTER);
                        } else {
                            BitmapFont.drawText(menu.menuItems[soundItem], menu.menuFontImages[0], g, 200, 90, Graphics.HCENTER);
                        }
                        // Same choice for vibration with settings[1], between menuItems 8 and 9.
                        int vibrationItem = 8 + (menu.midlet.settings[1] == 1 ? 1 : 0);
                        if (1 == menu.settingsIndex) {
                            BitmapFont.drawText(menu.menuItems[vibrationItem], menu.menuFontImages[1], g, 200, 135, Graphics.HCENTER);
                        } else {
                            BitmapFont.drawText(menu.menuItems[vibrationItem], menu.menuFontImages[0], g, 200, 135, Graphics.HCENTER);
                        }
                        // The back icon uses image 0 while menu.pressed is true, that is between a
                        // press on the back corner and its release, and image 1 otherwise.
                        g.drawImage(menu.midlet.homeIcons[menu.pressed ? 0 : 1], menu.screenWidth - 55, menu.screenHeight - 12, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 4:
                        g.drawImage(menu.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(menu.titleImages[2], 200, 15, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(menu.midlet.homeIcons[menu.pressed ? 0 : 1], menu.screenWidth - 55, menu.screenHeight - 12, Graphics.TOP | Graphics.LEFT);
                        // upper and lower halves of the arrow image are clipped separately
                        if (menu.scrollY > 0) {
                            // The top strip, y 205 to 212, is shown only once the text has been
                            // moved away from the top.
                            g.setClip(0, 205, menu.screenWidth, 8);
                            g.drawImage(menu.arrowImages[0], 200, 205, Graphics.TOP | Graphics.HCENTER);
                        }
                        // The lower strip, y 213 to 221, stays while scrollY has not passed
                        // maxScroll less the text band height, screenHeight - 80.
                        if (menu.scrollY <= menu.maxScroll - (menu.screenHeight - 80)) {
                            g.setClip(0, 213, menu.screenWidth, 9);
                            g.drawImage(menu.arrowImages[0], 200, 205, Graphics.TOP | Graphics.HCENTER);
                        }
                        g.setColor(0xffffff);
                        // Text is limited to y 40 up to 40 pixels above the bottom (40 to 200 at a
                        // height of 240), so the arrow strips drawn above lie outside it.
                        g.setClip(0, 40, menu.screenWidth, menu.screenHeight - 80);
                        g.setFont(TextLayout.smallFont);
                        // Shifting y by scrollY moves the text up: by whole lines for the keys,
                        // which step by lineHeight, and by pixels for a drag.
                        TextLayout.drawWrappedText(menu.helpText, g, 100, 40 - menu.scrollY, menu.screenWidth - 110, 0);
                        break;
                    case 5:
                        g.drawImage(menu.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // In state 5 logoImage holds the image that setState(5) loaded, not the
                        // start-up logo.
                        g.drawImage(menu.logoImage, 210, 40, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(menu.midlet.homeIcons[menu.pressed ? 0 : 1], menu.screenWidth - 55, menu.screenHeight - 12, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
        } else if (mode == 1) {
            if (game != null) {
                game.paint(g);
            }
        }
    }

    /**
     * Dragging in the main menu or options moves the highlight to the row under the finger without
     * selecting it; on help it scrolls, and in game mode the point goes to game.dragTo.
     */
    protected final void pointerDragged(int px, int py) {
        if (mode == 0) {
            switch (menu.state) {
                case 2:
                    for (int i = 0; i < menu.optionCount; i++) {
                        // Touch rows are laid out in a 480-pixel height: with 5 rows of 35, row i
                        // starts at y 152 + 35i, and x must fall strictly between 330 and 580.
                        if (MenuController.contains(px, py, 330, (480 - menu.optionCount * menu.itemSpacing) / 2 + i * menu.itemSpacing, 250, menu.itemSpacing)) {
                            menu.timer = (byte) i;
                            return;
                        }
                    }
                    break;
                case 3:
                    // The two settings rows are 90 high from y 155, at 155 to 245 and 245 to 335,
                    // across x 210 to 554.
                    for (int i = 0; i < 2; i++) {
                        if (MenuController.contains(px, py, 210, 155 + i * 90, 344, 90)) {
                            menu.settingsIndex = (byte) i;
                        }
                    }
                    break;
                case 4:
                    // Dragging scrolls the help text, kept between 0 and 157.
                    menu.scrollY += menu.lastDragY - py;
                    menu.lastDragY = py;
                    if (menu.scrollY > 157) {
                        menu.scrollY = 157;
                    } else if (menu.scrollY < 0) {
                        menu.scrollY = 0;
                    }
                    System.out.println("scrollY " + menu.scrollY);
                    break;
            }
        } else {
            game.dragTo(px, py);
        }
    }

    /**
     * A press only arms an action: it highlights a row or the back icon, records the drag start,
     * or in game mode starts a boat drag, picks an end-screen button or sets pause.
     */
    protected final void pointerPressed(int px, int py) {
        if (mode == 0) {
            switch (menu.state) {
                case 2:
                    for (int i = 0; i < menu.optionCount; i++) {
                        if (MenuController.contains(px, py, 330, (480 - menu.optionCount * menu.itemSpacing) / 2 + i * menu.itemSpacing, 250, menu.itemSpacing)) {
                            menu.timer = (byte) i;
                            // pressed marks a finger on a menu row; the release handler selects
                            // the row only if it is still under the finger.
                            menu.pressed = true;
                            return;
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < 2; i++) {
                        if (MenuController.contains(px, py, 210, 155 + i * 90, 344, 90)) {
                            menu.settingsIndex = (byte) i;
                        }
                    }
                // With no break above, a press on the options screen also records lastDragY and
                // checks the back corner, and help falls through into the back-corner check as
                // well.
                case 4:
                    menu.lastDragY = py;
                case 5:
                    // back soft key in the lower right corner
                    if (MenuController.contains(px, py, menu.screenWidth - 130, menu.screenHeight - 40, 130, 40)) {
                        menu.pressed = true;
                    }
                    break;
            }
        } else {
            // After the game has ended, only the two end buttons respond: rows 60 high starting at
            // y 230 and 290 set menuSelection to 0 or 1.
            if (game.ended) {
                for (int i = 0; i < 2; i++) {
                    if (GameScreen.hitTest(px, py, 255, 230 + i * 60, 275, 60)) {
                        game.menuSelection = i;
                        game.pressed = true;
                    }
                }
                return;
            }
            // A press outside the back-key corner but below the top 40-pixel strip starts a boat
            // drag; a press inside the corner only sets game.pressed.
            if (!GameScreen.hitTest(px, py, game.logicalWidth - 130, game.logicalHeight - 40, 130, 40)) {
                if (GameScreen.hitTest(px, py, 0, 40, game.logicalWidth, game.logicalHeight - 40)) {
                    // Stores where the finger is relative to the boat so that later drags keep
                    // that offset. The clamp to 70 through 500 applies to the current playerX.
                    game.touchOffset = px - game.playerX - 95;
                    if (game.playerX < 70) {
                        game.playerX = 70;
                    } else if (game.playerX > 500) {
                        game.playerX = 500;
                    }
                    game.dragging = true;
                }
            } else {
                game.pressed = true;
            }
            // The pause area (x 590, y 2, 60 by 70) is tested after and independently of the
            // checks above, so the same press can also have started a drag.
            if (GameScreen.hitTest(px, py, 590, 2, 60, 70)) {
                game.paused = true;
            }
        }
    }

    /**
     * Release clears the menu press highlight first, then acts only if the finger is still over a
     * target: a main-menu row is selected, a settings row acts like the -6 select key, and the
     * back corner sends -7.
     */
    protected final void pointerReleased(int px, int py) {
        if (mode == 0) {
            menu.pressed = false;
            switch (menu.state) {
                case 2:
                    for (int i = 0; i < menu.optionCount; i++) {
                        if (MenuController.contains(px, py, 330, (480 - menu.optionCount * menu.itemSpacing) / 2 + i * menu.itemSpacing, 250, menu.itemSpacing)) {
                            menu.timer = (byte) i;
                            menu.selectMenuItem();
                            return;
                        }
                    }
                    break;
                case 3:
                    // settingsIndex is not set in this loop, so the toggle applies to the row
                    // chosen by the last press or drag.
                    for (int i = 0; i < 2; i++) {
                        if (MenuController.contains(px, py, 210, 155 + i * 90, 344, 90)) {
                            menu.handleKey(-6);
                        }
                    }
                // Without a break, the options screen also checks the back corner.
                case 4:
                case 5:
                    if (MenuController.contains(px, py, menu.screenWidth - 130, menu.screenHeight - 40, 130, 40)) {
                        menu.handleKey(-7);
                    }
                    break;
            }
        } else {
            game.pointerReleased(px, py);
        }
    }

    /**
     * The loop lets a game action be rewritten into a digit key and passed once more through the
     * digit branches, which settle it and break; every pass ends by breaking with a normalised
     * code or by returning.
     */
    protected final void keyPressed(int keyCode) {
        while (true) {
            // Both signs of 6 and 21 are folded into -6, which MenuController treats as select,
            // and 7 or 22 into -7, its back key.
            if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21) {
                keyCode = -6;
                break;
            } else if (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22) {
                keyCode = -7;
                break;
            } else if (keyCode == Canvas.KEY_NUM1 || keyCode == 114 || keyCode == 82) {
                keyCode = Canvas.KEY_NUM1;
                break;
            } else if (keyCode == Canvas.KEY_NUM2 || keyCode == 116 || keyCode == 84) {
                keyCode = Canvas.KEY_NUM2;
                break;
            } else if (keyCode == Canvas.KEY_NUM3 || keyCode == 121 || keyCode == 89) {
                keyCode = Canvas.KEY_NUM3;
                break;
            } else if (keyCode == Canvas.KEY_NUM4 || keyCode == 102 || keyCode == 70) {
                keyCode = Canvas.KEY_NUM4;
                break;
            } else if (keyCode == Canvas.KEY_NUM5 || keyCode == 103 || keyCode == 71) {
                keyCode = Canvas.KEY_NUM5;
                break;
            } else if (keyCode == Canvas.KEY_NUM6 || keyCode == 104 || keyCode == 72) {
                keyCode = Canvas.KEY_NUM6;
                break;
            } else if (keyCode == Canvas.KEY_NUM7 || keyCode == 118 || keyCode == 86) {
                keyCode = Canvas.KEY_NUM7;
                break;
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 98 || keyCode == 66) {
                keyCode = Canvas.KEY_NUM8;
                break;
            } else if (keyCode == Canvas.KEY_NUM9 || keyCode == 110 || keyCode == 78) {
                keyCode = Canvas.KEY_NUM9;
                break;
            } else if (keyCode == Canvas.KEY_STAR || keyCode == 117 || keyCode == 85) {
                // Star and pound, with their two alternate codes each, are swallowed and never
                // forwarded.
                return;
            } else if (keyCode == Canvas.KEY_POUND || keyCode == 106 || keyCode == 74) {
                return;
            } else {
                // Up, down, right, fire and left become 2, 8, 6, 5 and 4; continue re-enters the
                // loop, where the digit branch stores the code and breaks.
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        keyCode = Canvas.KEY_NUM2;
                        continue;
                    case Canvas.DOWN:
                        keyCode = Canvas.KEY_NUM8;
                        continue;
                    case Canvas.RIGHT:
                        keyCode = Canvas.KEY_NUM6;
                        continue;
                    case Canvas.FIRE:
                        keyCode = Canvas.KEY_NUM5;
                        continue;
                    case Canvas.LEFT:
                        keyCode = Canvas.KEY_NUM4;
                        continue;
                }
                // unmapped keys are passed on as 0
                keyCode = 0;
                break;
            }
        }
        if (mode == 0) {
            menu.handleKey(keyCode);
        } else {
            game.handleKey(keyCode);
        }
    }

    /**
     * Any key release in game mode stops movement, even if another key is still held down.
     */
    protected final void keyReleased(int keyCode) {
        if (mode != 0) {
            game.moveDirection = 0;
        }
    }

    /**
     * Coming back to the screen during play resumes the game.
     */
    protected final void showNotify() {
        if (mode == 1) {
            game.resume();
        }
    }

    protected final void hideNotify() {
        if (mode == 1) {
            // When the canvas is hidden during play, showMenu(true) on the midlet is called. The
            // true argument is passed on with no handling here.
            game.midlet.showMenu(true);
        }
    }
}
