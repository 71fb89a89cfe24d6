/*
 * Runs the front end of a 240x320 shooting game on a MIDP canvas: a timed splash and logo, a title
 * image, a four-entry main menu, six paged help screens, a scrolling story intro and a loading bar
 * before the game canvas takes over. Everything branches on screenState. run() advances timers,
 * scrolling and loading on its own thread and calls repaint(). paint() draws whatever that state
 * shows. keyPressed() and handleMenuAction() move between states. The loop lives only while
 * loopThread is the running thread, so clearing it stops the loop and start() must be called to
 * run it again.
 */
package talrobex;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable, CommandListener {
    Thread loopThread;
    /**
     * Current screen: 0 splash, 1 logo, 2 title image, 3 main menu, 4 help pages, 10 loading, 100
     * story scroll.
     */
    int screenState;
    /**
     * Action code passed to handleMenuAction on select. Cursor moves change it in the opposite
     * direction, so it stays equal to 3 - menuCursor: cursor 0 ("开始") gives 3, the story, and
     * cursor 3 ("退出") gives 0, exit.
     */
    private int selectIndex = 3;
    private Command backCommand = new Command("返回", Command.BACK, 2);
    private Command pageCommand = new Command("翻页", Command.SCREEN, 1);
    /**
     * Passes of the run() loop counted in states 0 and 1.
     */
    private int splashTimer;
    private int logoTimer;
    private int screenWidth;
    private int screenHeight;
    private MainMID midlet;
    ShootingCanvas game;
    /**
     * Help page shown in state 4, from 0 to maxPage: pages 0-3 hold the story description, 4 the
     * controls and 5 the product info.
     */
    int pageIndex = 0;
    int maxPage = 5;
    private int menuCursor;
    private Image menuImage;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = smallFont.getBaselinePosition() + 8;
    public static String[] softKeyLabels = {"翻页", "返回", "退出", "确定"};
    /**
     * Scroll state shared through statics by setText, updateScroll and drawTextScroll:
     * scrollOffset counts fade ticks up to 16, textY is the pixel top of line textLineIndex, and
     * linesPerPage caps how many lines are drawn.
     */
    public static int scrollOffset;
    private static int linesPerPage;
    private String[] textLines;
    public static int textY;
    public static int textLineIndex;
    public boolean scrollEnding;
    public String[] storyTexts = {"詹姆斯中士，德军已经占领了整个西欧大陆，英伦三岛陷入了困境，我们已经在敦刻尔克大撤退中损失了大量的武器装备，空军也受到很大削弱，现在，伦敦上空到处是德国轰炸机幽灵般的身影，而你将是我们的希望,做为一名皇家空军和王牌飞行员，结束你的假期，赶快从酒精里清醒过来，驾驶你的飞机，驱逐这些法西斯苍蝇，大英帝国的未来的命运在你的手中。", "太了不起了，中士，你和你的队友们创造了奇迹，让德国人的海狮计划见鬼去吧，战局被不可思议的扭转，大英帝国的天空又变得阳光明媚了。回到你的海滩去吧，去享受胜利的美酒，还有鲜花和美丽的姑娘。"};
    /**
     * Loading bar fill in pixels, raised by run() in state 10 and compared against loadMax.
     */
    int loadProgress;
    int loadMax = 150;

    public MenuCanvas(MainMID midlet) {
        this.midlet = midlet;
        // Layout uses fixed 240x320 coordinates, not the canvas's reported size.
        screenWidth = 240;
        screenHeight = 320;
        if (game == null) {
            game = new ShootingCanvas(this.midlet);
        }
        // A failed load is ignored and menuImage stays null.
        try {
            menuImage = Image.createImage("/pic/m.png");
        } catch (IOException ex) {
        }
    }

    private void drawPageTitle(Graphics graphics) {
        String[] ss = {"＝游戏描述＝", "＝操作说明＝", "＝产品信息＝"};
        graphics.setColor(255, 241, 0);
        // Pages 0-3 share the description title. Page 4 maps to ss[1] and page 5 to ss[2], so
        // pageIndex must not exceed maxPage (5).
        if (pageIndex < 4) {
            graphics.drawString(ss[0], screenWidth / 2, 25, 17);
            return;
        }
        graphics.drawString(ss[pageIndex - 3], screenWidth / 2, 25, 17);
    }

    private void drawPageContent(Graphics graphics) {
        drawPageTitle(graphics);
        String[][] ss = {{"1940年6月，德军占", "领了整个西欧大陆，", "从此，北起挪威、南", "迄西班牙的全部西欧", "海岸已被德军控制。", "英伦三岛陷入了困境", "。此前，英军在敦刻"}, {"尔克大撤退中损失了", "大量的武器装备，空", "军也受到很大削弱。", "至于海军也因德国海", "、空军的封锁，失去", "了与法国舰队合作的", "条件。大英帝国从封"}, {"锁者变成为被封锁者", "，形势岌岌可危。希", "特勒为了对付苏联和", "避免两线作战，需要", "拉拢英国，诱其妥协", "投降，当德向英国提", "出的“和平建议”，"}, {"再三地遭到英国的拒", "绝后，希特勒终于做", "出了对英实施“海狮", "计划”的作战决定。", "", "", ""}, {"方向键上/数字2：向上移动", "方向键下/数字8：向下移动", "方向键左/数字4：向左移动", "方向键右/数字6：向右移动", "OK键/数字键5:投掷炸弹", "*键：打开/关闭音乐", "#键：游戏帮助", "右软键：暂停/返回游戏", "左软键：暂停状态退出游戏"}, {"提供商：示例科技", "游戏版本：1.0.0", "客服电话：", "000-00000000", "客服Email：", "support@sample", "studio.example"}};
        graphics.setColor(0);
        // Anchor 17 is TOP|HCENTER; lines sit 24 px apart from y 60, so the nine control lines on
        // page 4 end at y 252.
        for (int line = 0; line < ss[pageIndex].length; line++) {
            graphics.drawString(ss[pageIndex][line], screenWidth / 2, 60 + line * 24, 17);
        }
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, pinning the two hints to the bottom corners.
        graphics.drawString(softKeyLabels[0], 2, screenHeight - 20, 20);
        graphics.drawString(softKeyLabels[1], screenWidth - 2, screenHeight - 20, 24);
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(smallFont);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (screenState == 10) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("加载关卡资源...", screenWidth / 2, 107, 17);
            graphics.setColor(181, 181, 181);
            // Both boxes are centred on loadMax: with loadMax 150 the grey frame starts at x 44
            // and y 129, and the blue fill starts one pixel in at x 45 and y 131 and is
            // loadProgress wide.
            ShootingCanvas.fillBox(graphics, (screenWidth - loadMax) / 2 - 1, 129, loadMax, 16);
            graphics.setColor(6, 6, 89);
            ShootingCanvas.fillBox(graphics, (screenWidth - loadMax) / 2, 131, loadProgress, 12);
            return;
        }
        try {
            switch (screenState) {
                case 0:
                    // Anchor 3 centres the image both ways. The image is reloaded on each paint,
                    // and a missing resource ends in the IOException handler with only the white
                    // fill drawn.
                    graphics.drawImage(Image.createImage("/pic/splash_1_2.png"), screenWidth / 2, screenHeight / 2, 3);
                    break;
                case 1:
                    graphics.drawImage(Image.createImage("/pic/bbox50.png"), screenWidth / 2, screenHeight / 2, 3);
                    break;
                case 2:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(Image.createImage("/pic/1942.png"), screenWidth / 2, screenHeight / 2, 3);
                    break;
                case 3:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(51, 51, 51);
                    graphics.fillRect(39, 81, 170, 200);
                    graphics.setColor(102, 102, 102);
                    // Highlight band and labels step 43 px per entry: cursor 2 puts the band at y
                    // 186 behind the label at 196.
                    graphics.fillRect(54, 100 + menuCursor * 43, 135, 43);
                    graphics.drawImage(menuImage, 0, 31, 20);
                    if (menuCursor == 0) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(153, 153, 153);
                    }
                    graphics.drawString("开始", screenWidth / 2 + 8, 110, 17);
                    if (menuCursor == 1) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(153, 153, 153);
                    }
                    graphics.drawString("排行榜", screenWidth / 2 + 8, 153, 17);
                    if (menuCursor == 2) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(153, 153, 153);
                    }
                    graphics.drawString("帮助", screenWidth / 2 + 8, 196, 17);
                    if (menuCursor == 3) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(153, 153, 153);
                    }
                    graphics.drawString("退出", screenWidth / 2 + 8, 239, 17);
                    break;
                case 4:
                    graphics.setColor(122, 122, 122);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawPageContent(graphics);
                    break;
                case 100:
                    graphics.setColor(2236962);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawTextScroll(graphics);
                    return;
                default:
                    return;
            }
        } catch (IOException ex) {
            System.out.println("Menu Error 01");
            ex.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        // Menu navigation uses game actions (UP 1, DOWN 6, FIRE 8), so it follows the device's own
        // key mapping. The digit 5 (53) is kept as its key code, so it selects on any mapping.
        int gameAction = keyCode == KEY_NUM5 ? keyCode : getGameAction(keyCode);
        // UP and DOWN move selectIndex and menuCursor in opposite directions, each wrapping within
        // 0-3, so their sum stays 3.
        if (screenState == 3) {
            switch (gameAction) {
                case UP:
                    selectIndex++;
                    if (selectIndex > 3) {
                        selectIndex = 0;
                    }
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 3;
                        return;
                    }
                    break;
                case DOWN:
                    selectIndex--;
                    if (selectIndex < 0) {
                        selectIndex = 3;
                    }
                    menuCursor++;
                    if (menuCursor > 3) {
                        menuCursor = 0;
                        return;
                    }
                    break;
                case FIRE:
                case KEY_NUM5:
                    handleMenuAction(selectIndex);
                    break;
                default:
                    break;
            }
            return;
        }
        // Help pages read raw key codes instead of game actions: -7 returns to the menu, and the
        // other listed codes page forward or back, wrapping between 0 and maxPage.
        if (screenState == 4) {
            switch (keyCode) {
                case -7:
                    screenState = 3;
                    break;
                case -6:
                case -2:
                case KEY_NUM8:
                    if (pageIndex == maxPage) {
                        pageIndex = 0;
                        return;
                    }
                    pageIndex++;
                    return;
                case -1:
                case KEY_NUM2:
                    if (pageIndex == 0) {
                        pageIndex = maxPage;
                        return;
                    }
                    pageIndex--;
                    return;
                default:
                    break;
            }
            return;
        }
        if (screenState == 2) {
            screenState = 3;
            return;
        }
        // Any key skips the rest of the story and starts loading, as the end of the scroll does.
        if (screenState == 100) {
            textLines = null;
            handleMenuAction(4);
            return;
        }
    }

    /**
     * Codes 0-3 come from selectIndex (exit, help, high scores, story). Code 4 comes from the end
     * or skip of the story.
     */
    private void handleMenuAction(int action) {
        switch (action) {
            case 0:
                midlet.exitApp();
                return;
            case 1:
                screenState = 4;
                return;
            case 2:
                {
                    // Clearing loopThread stops the menu loop while the score screen is shown.
                    // start() begins a new loop.
                    loopThread = null;
                    HighScoreScreen scoreScreen = new HighScoreScreen(midlet, false);
                    scoreScreen.loadScores();
                    midlet.display.setCurrent(scoreScreen);
                    scoreScreen.start();
                    return;
                }
            case 3:
                setText(storyTexts[0]);
                screenState = 100;
                return;
            case 4:
                {
                    // The loading screen appears at once while game.startGame() runs on a separate
                    // thread, so run() keeps filling the bar meanwhile.
                    screenState = 10;
                    new Thread() {
                        public final void run() {
                            game.startGame();
                        }
                    }.start();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * A fresh thread becomes loopThread, so any older loop exits at its next check. The bar is
     * reset and the cursor returns to the top entry with its matching action 3.
     */
    public final void start() {
        setFullScreenMode(true);
        loadProgress = 0;
        loopThread = new Thread(this);
        loopThread.start();
        selectIndex = 3;
        menuCursor = 0;
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == loopThread) {
            // Each pass adds 2, so the bar reaches loadMax (150) after 75 passes, about 6 s at 80
            // ms. The hand-off also waits for game.backgroundImages[0] to be non-null, however
            // long that takes.
            if (screenState == 10) {
                if (loadProgress <= loadMax) {
                    loadProgress += 2;
                }
                try {
                    if (loadProgress >= loadMax && this.game != null && this.game.backgroundImages[0] != null) {
                        // Clearing loopThread ends this loop before the game canvas becomes
                        // current and its state is set to 2.
                        loopThread = null;
                        midlet.display.setCurrent(this.game);
                        this.game.state = 2;
                    }
                } catch (Exception e) {
                    System.out.println("Menu Error 02");
                    e.printStackTrace();
                }
            }
            // While the story scrolls, the outer loop stalls here and paces each step to about 65
            // ms. Delay is floored at 10 ms so a slow update still sleeps. This loop ends when
            // updateScroll or a key moves screenState to 10.
            while (screenState == 100) {
                long startTime = System.currentTimeMillis();
                updateScroll();
                int delay = 65 - (int) (System.currentTimeMillis() - startTime);
                if (delay < 10) {
                    delay = 10;
                }
                if (delay > 0) {
                    sleep(delay);
                }
                repaint();
            }
            // Post-increment: the test first passes at 16, so the splash and the logo each last 17
            // passes, about 1.4 s.
            if (screenState == 0 && splashTimer++ > 15) {
                screenState = 1;
            }
            if (screenState == 1 && logoTimer++ > 15) {
                screenState = 2;
            }
            System.gc();
            try {
                repaint();
                Thread.sleep(80L);
            } catch (InterruptedException e) {
                System.out.println("Menu Error 03");
                e.printStackTrace();
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back returns to the menu, removes both commands and restores full screen. Page advances
        // like the paging keys, wrapping from maxPage to 0.
        if (command == backCommand) {
            screenState = 3;
            removeCommand(backCommand);
            removeCommand(pageCommand);
            setFullScreenMode(true);
        }
        if (command == pageCommand) {
            if (pageIndex == maxPage) {
                pageIndex = 0;
                return;
            }
            pageIndex++;
        }
    }

    protected final void hideNotify() {}

    protected final void showNotify() {}

    /**
     * Draws up to linesPerPage wrapped lines, starting with textLineIndex at textY, and stops one
     * lineHeight above the bottom. Lines inside the top band or the bottom band (each one
     * lineHeight deep) are dimmed in proportion to how far they reach into it, so text fades in
     * and out.
     */
    private void drawTextScroll(Graphics graphics) {
        graphics.setColor(2236962);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int offset = scrollOffset;
        // While ending, offset is scrollOffset less 24, floored at 0, and sets the blend below.
        if (scrollEnding) {
            offset -= 24;
            if (offset < 0) {
                offset = 0;
            }
        }
        int y = textY;
        int line = textLineIndex;
        for (; line < textLineIndex + linesPerPage && line < textLines.length && y < screenHeight - lineHeight; y += lineHeight, line++) {
            int lineH = lineHeight;
            if (y < lineHeight) {
                lineH = y;
            } else if (y + lineHeight > screenHeight - lineHeight) {
                lineH = screenHeight - lineHeight - y;
            }
            int color;
            if (lineH < lineHeight) {
                // Scales each channel of 0xDFDFDF, the full colour below, by lineH/lineHeight. The
                // masks drop what the division pushes into the next lower channel: with lineHeight
                // 20 and lineH 10 this gives 0x6F6F6F.
                color = 14614528 * lineH / lineHeight & 0xff0000 | 57088 * lineH / lineHeight & 0xff00 | 223 * lineH / lineHeight;
            } else {
                color = 14671839;
            }
            if (scrollEnding) {
                color = blendColor(0, color, offset, 16);
            }
            graphics.setColor(color);
            graphics.drawString(textLines[line], screenWidth >> 1, y + 3, 17);
        }
    }

    /**
     * Interpolates each channel linearly from c1 at t 0 to c2 at t max. For example c1 0, c2
     * 0xDFDFDF, t 8 and max 16 give 0x6F6F6F, each channel 223*8/16 = 111.
     */
    private static int blendColor(int c1, int c2, int t, int max) {
        if (t == 0) {
            return c1;
        }
        if (t == max) {
            return c2;
        }
        int baseRed = c1 & 0xff0000;
        int baseGreen = c1 & 0xff00;
        int baseBlue = c1 & 0xff;
        return (((c2 & 0xff0000) - baseRed) * t / max & 0xff0000) + baseRed | (((c2 & 0xff00) - baseGreen) * t / max & 0xff00) + baseGreen
                | ((c2 & 0xff) - baseBlue) * t / max + baseBlue;
    }

    /**
     * Splits text into lines no wider than maxWidth in the given font, breaking only where
     * findBreak allows or at a line feed. The inner loop grows the line break by break and backs
     * off to the last one that fit. A first chunk that alone is too wide is cut character by
     * character until it is strictly narrower, or kept whole if nothing shorter fits. An empty
     * string makes findBreak's charAt throw.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        Vector vector = new Vector<>();
        int start = 0;
        int length = text.length();
        String line = null;
        int end;
        do {
            end = start;
            // Index of the next line feed (10) or -1. A break found past it is pulled back to it.
            int newline = text.indexOf(10, end);
            do {
                int prevEnd = end;
                String prevLine = line;
                end = findBreak(text, end);
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = text.substring(start, end).trim();
                if (font.stringWidth(line) > maxWidth) {
                    // prevEnd == start means the first chunk on this line already overflows, so
                    // there is no earlier break to fall back to.
                    if (prevEnd == start) {
                        int cut = line.length() - 1;
                        while (true) {
                            if (cut <= 0) {
                                break;
                            }
                            String shorter = line.substring(0, cut);
                            if (font.stringWidth(shorter) < maxWidth) {
                                end = prevEnd + cut;
                                line = shorter;
                                break;
                            }
                            cut--;
                        }
                        break;
                    }
                    end = prevEnd;
                    line = prevLine;
                    break;
                }
                // A line that ends at the line feed consumes it, so the next line starts after it.
                if (end == newline) {
                    end++;
                    break;
                }
            } while (end < length);
            vector.addElement(line);
            start = end;
        } while (end < length);
        String[] ss = new String[vector.size()];
        vector.copyInto(ss);
        return ss;
    }

    /**
     * Returns the end of the next breakable unit. That is just after a wide character at from.
     * Otherwise it is through the next space, or before the first wide character after from, or
     * the text end. In "ab cd" from 0 gives 3, past the space.
     */
    private static int findBreak(String text, int from) {
        if (isWideChar(text.charAt(from))) {
            return from + 1;
        }
        int space;
        // The space index is absolute, so it is 0 only for a space leading the text when from is
        // 0.
        for (; (space = text.indexOf(32, from)) == 0; from++) {}
        int limit = space;
        if (space == -1) {
            limit = text.length();
        } else {
            limit++;
        }
        for (int pos = from + 1; pos < limit; pos++) {
            if (isWideChar(text.charAt(pos))) {
                return pos;
            }
        }
        return limit;
    }

    // CJK and full-width characters, after each of which a line may break
    private static boolean isWideChar(int ch) {
        // Half-open ranges 0x2E80-0xABFF, 0xF900-0xFAFF and 0xFF00-0xFFDF: '，' (0xFF0C) counts and
        // an ASCII space does not.
        if (ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504) {
            return true;
        }
        return false;
    }

    private void setText(String text) {
        // scrollOffset starts at 16, so updateScroll moves text from the first tick. The first
        // line starts at screenHeight - lineHeight, the limit where drawTextScroll stops, so it
        // shows after one pixel of movement.
        scrollOffset = 16;
        linesPerPage = screenHeight / lineHeight;
        textLines = wrapText(text, screenWidth, smallFont);
        textY = screenHeight - lineHeight;
        textLineIndex = 0;
        scrollEnding = false;
    }

    /**
     * Moves text up one pixel per tick. When textY goes below 0, the top line is dropped and the
     * next one takes its place at lineHeight, so each line takes lineHeight + 1 ticks. Past the
     * last line, scrollEnding is set with scrollOffset 0. The next tick takes it below 0, clears
     * textLines and starts loading through action 4.
     */
    private void updateScroll() {
        if (scrollEnding) {
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
                textLines = null;
                handleMenuAction(4);
                return;
            }
        } else {
            // Counts scrollOffset up to 16 before any movement. From setText's start of 16 the
            // text moves at once.
            if (scrollOffset < 16) {
                scrollOffset++;
            } else {
                textY--;
                if (textY < 0) {
                    textY = lineHeight;
                    textLineIndex++;
                }
            }
            if (textLineIndex >= textLines.length) {
                scrollEnding = true;
                if (textLineIndex < textLines.length) {
                    scrollOffset = 16;
                    return;
                }
                scrollOffset = 0;
            }
        }
    }

    /**
     * Yields before sleeping. An interrupt cuts the pause short and is only logged.
     */
    private static void sleep(long millis) {
        try {
            Thread.yield();
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
