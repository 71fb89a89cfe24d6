/*
 * Runs the high-score screen in two states: name entry (2), where the player spells a six-letter
 * name for the score given to setScore, and the table (1), which lists five name and score pairs.
 * A worker thread started by start() repaints every 60 ms until worker is changed. Key presses or
 * commands edit nameChars; confirming calls loadScores, insertScore and saveScores in that order,
 * then switches to the table. The table is kept in one RecordStore record as five UTF name and int
 * score pairs, and the names and scores arrays are shared by every step.
 */
package talrobex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class HighScoreScreen extends Canvas implements Runnable, CommandListener {

    Image nameImage, letterImage;
    public int scores[];
    public String names[];
    private int score;
    /**
     * Both saveScores and loadScores use this store, so a changed name starts from an empty table.
     */
    private String recordStoreName = "war2dj_1"; // the name under which we save
    // high-scores...
    private MainMID midlet; // the parent midlet
    Thread worker;
    /**
     * 1 shows the table and 2 shows name entry; paint and the key handlers branch on it.
     */
    private int state;
    private char nameChars[] = null; // the characters of the name entered for
    // the high-score.
    int cursor = 0; // the current cursor while the user enters his name
    Command okCommand = new Command("确定", Command.OK, 1); // ok command
    Command backCommand = new Command("返回", Command.BACK, 1); // back command
    /**
     * Fixed at 240x320 in the constructor rather than read from the canvas; the clip resets go
     * back to this area.
     */
    private int screenWidth, screenHeight; // the width and height of the
    // display region which is used...

    public HighScoreScreen(MainMID m, boolean addHighScore) {
        setFullScreenMode(true);
        midlet = m;
        loadImages();
        screenWidth = 240;
        screenHeight = 320;
        // Name entry starts from "player" and edits these six characters in place.
        nameChars = new char[6];
        nameChars[0] = 'p';
        nameChars[1] = 'l';
        nameChars[2] = 'a';
        nameChars[3] = 'y';
        nameChars[4] = 'e';
        nameChars[5] = 'r';
        if (addHighScore) {
            state = 2;
        } else {
            state = 1;
        }
    }

    /**
     * Each image loads only while its field is null, so a repeat call after clearImages reloads it
     * and any other repeat call loads nothing.
     */
    private void loadImages() {
        try {
            if (nameImage == null) {
                nameImage = Image.createImage("/pic/name.png");
            }
            if (letterImage == null) {
                letterImage = Image.createImage("/pic/ABC.png");
            }
        } catch (IOException e) {
            System.out.println("RMS Error 01");
            e.printStackTrace();
        }
    }

    /**
     * The thread is started before the images are checked again, so the first repaints may run
     * with an image still null; state 2 paint skips the letters in that case.
     */
    public final void start() {
        worker = new Thread(this);
        worker.start();
        loadImages();
    }

    /**
     * Fills the table with five "player" entries scoring 0, which is used when the store holds no
     * record and as the fallback before a read.
     */
    private void resetScores() {

        names = new String[5];
        scores = new int[5];
        for (int i = 0; i < names.length; i++) {
            scores[i] = 0;
            names[i] = "player";
        }
    }

    /**
     * Reloads from the store each time; since insertScore keeps the table in descending order,
     * index 4 is the smallest score a new entry must beat.
     */
    public final int getLowestScore() {
        loadScores();
        return scores[4];
    }

    public final void run() {

        Thread myThread = Thread.currentThread();

        // The loop ends once worker is set to another value, as the return-to-menu handlers do by
        // setting it to null.
        while (myThread == worker) {

            repaint();
            try {
                Thread.sleep(60); // lets the OS have some processing time...
            } catch (InterruptedException e3) {
                System.out.println("RMS Error 02");
                e3.printStackTrace();
            }
        }
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM4:
            case -3:
                cursor--;
                if (cursor < 0) {
                    cursor = 0;
                }
                break;
            case KEY_NUM6:
            case -4:
                cursor++;
                if (cursor >= nameChars.length) {
                    cursor = nameChars.length - 1;
                }
                break;
            // Letters cycle over 'a'..'z' plus '{', which joinName turns into a space: pressing
            // this on 'a' gives '`', below 'a', so it wraps to '{'.
            case KEY_NUM2:
            case -1:
                nameChars[cursor]--;
                if (nameChars[cursor] < 'a') {
                    nameChars[cursor] = '{';
                }
                break;
            // Pressing this on '{' gives '|', above '{', so it wraps back to 'a'.
            case KEY_NUM8:
            case -2:
                nameChars[cursor]++;
                if (nameChars[cursor] > '{') {
                    nameChars[cursor] = 'a';
                }
                break;
            // Leaves for the menu only from the table state; setting worker to null stops the
            // repaint loop and the images are dropped before the menu canvas is shown.
            case -7:
                if (state == 1) {
                    worker = null;
                    clearImages();
                    MenuCanvas menuCanv = new MenuCanvas(midlet);
                    midlet.display.setCurrent(menuCanv);
                    menuCanv.screenState = 3;
                    menuCanv.start();
                }
                break;
            // Only in name entry: reads the current table, ranks the new score, writes the table
            // back and then shows it.
            case -6:
                if (state == 2) {
                    loadScores();
                    insertScore(score, joinName(nameChars));
                    saveScores();
                    state = 1;
                }
                break;
        } // of switch
    }

    /**
     * The result always has one character per array slot; any character outside 'a'..'z', such as
     * '{', becomes a space, so "pl{yer" gives "pl yer".
     */
    private static String joinName(char[] nameChars) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < nameChars.length; i++) {
            if (nameChars[i] >= 'a' && nameChars[i] <= 'z') {
                sb.append(nameChars[i]);
            } else {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * letterImage is read as 26 equal columns for 'a'..'z' and two rows, the top row for the
     * highlighted letter. With a 260-pixel-wide strip, 'c' uses the 10-pixel cell starting at x
     * 20. '{' gives index 26, which shifts the strip fully left of the clip, so that cell stays
     * blank.
     */
    private void drawLetter(Graphics g, int x, int y, char letter, boolean hilighted, Image letterImage) {
        int letterWidth = letterImage.getWidth();
        int letterHeight = letterImage.getHeight();
        if (hilighted) {
            drawClipped(g, x, y, letterWidth / 26, letterHeight / 2, (letter - 'a') * letterWidth / 26,
                    0 * letterHeight / 2, letterImage);
        } else {
            drawClipped(g, x, y, letterWidth / 26, letterHeight / 2, (letter - 'a') * letterWidth / 26,
                    1 * letterHeight / 2, letterImage);
        }
    }

    /**
     * Shifts the whole image so its point (drawX, drawY) lands on (clipX, clipY), clips to one
     * cell, and then restores the full-screen clip for later drawing.
     */
    private void drawClipped(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int drawX, int drawY, Image image) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(image, clipX - drawX, clipY - drawY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void paint(Graphics g) {
        g.setColor(122, 122, 122);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
            // Needs names and scores to be filled, by loadScores or an insert, before this state
            // is painted; rows are 28 pixels apart starting at y 70.
            case 1:
                g.setColor(0xffff00);
                g.drawString(MenuCanvas.softKeyLabels[1], screenWidth - 2, screenHeight - 24, Graphics.TOP | Graphics.RIGHT);
                g.drawString("＝排行榜＝", screenWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
                for (int i = 0; i < names.length; i++) {
                    g.setColor(0xffff00);
                    g.drawString((i + 1) + " .", 55, 70 + 28 * i, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                    g.drawString(names[i], 90, 70 + 28 * i, Graphics.TOP | Graphics.LEFT);
                    g.drawString(scores[i] + "", 160, 70 + 28 * i, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 2:
                g.drawImage(nameImage, (screenWidth - nameImage.getWidth()) / 2, 140, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffff00);
                g.drawString(MenuCanvas.softKeyLabels[3], 2, screenHeight - 24, Graphics.TOP | Graphics.LEFT);
                if (letterImage != null) {
                    // Letters sit 12 pixels apart starting at x 90, and the one under the cursor
                    // uses the highlighted row.
                    for (int i = 0; i < nameChars.length; i++) {
                        if (i == cursor) {
                            drawLetter(g, 90 + 12 * i, 160, nameChars[i], true, letterImage);
                        } else {
                            drawLetter(g, 90 + 12 * i, 160, nameChars[i], false, letterImage);
                        }
                    }
                }
                break;
        } // of switch
    }

    /**
     * Does the same work as the -6 and -7 key cases through Command objects, and swaps OK for Back
     * once the score is saved.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == okCommand) { // user pressed ok...
            loadScores(); // load the high scores
            insertScore(score, joinName(nameChars)); // insert the new high
            // score...
            saveScores(); // and save the new highscores to disk
            state = 1; // show the high-scores...
            removeCommand(okCommand); // remove the OK command...
            addCommand(backCommand); // and add the back command...
            setCommandListener(this);
        }
        if (c == backCommand) {
            worker = null;
            clearImages();
            MenuCanvas menuCanv = new MenuCanvas(midlet);
            midlet.display.setCurrent(menuCanv);
            menuCanv.screenState = 3;
            menuCanv.start();
            removeCommand(backCommand);
        }
    }

    /**
     * Scans from the top for the first entry strictly lower than the new score, moves later
     * entries down one place and drops the last one. A tie therefore ranks below existing equal
     * scores, and a score no higher than any entry is not added. Example: [50,40,30,20,10] with 35
     * becomes [50,40,35,30,20].
     */
    private void insertScore(int score, String name) {
        for (int i = 0; i < scores.length; i++) { // go through all scores and
            // insert
            // at right position.
            if (score > scores[i]) { // we've found our position in the array.
                for (int j = scores.length - 1; j > i; j--) { // move all lower
                    scores[j] = scores[j - 1]; // ones one place down.
                    names[j] = names[j - 1];
                }
                scores[i] = score; // insert the new high-score in its place
                names[i] = name;
                break;
            }
        }
    }

    /**
     * Save the high-scores off to disk.
     */
    private void saveScores() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); // open the
        // streams.
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < names.length; i++) { // write the name and score
                // for each entry in the high score table array
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
            }
        } catch (Exception e) {
            System.out.println("RMS Error 03");
            e.printStackTrace();
            System.out.println(e.getMessage());
            return;
        }
        byte b[] = baos.toByteArray(); // get a byte representation of our
        // highscore data.
        RecordStore rstore;
        // Deleting the whole store and recreating it leaves a single record, so the table always
        // has record id 1, which loadScores reads. A failed delete, for example on the first save
        // when no store exists, is only logged.
        try { // delete the current records stored.
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (RecordStoreException e1) {
            System.out.println("RMS Error 04");
        }
        try { // open up the record stores
            rstore = RecordStore.openRecordStore(recordStoreName, true);
            try {
                rstore.addRecord(b, 0, b.length); // write the high scores off to
                // disk.
            } finally {
                rstore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            System.out.println("RMS Error 05");
        } finally {
            try {
                baos.close(); // clean up all resources
                dos.close();
            } catch (IOException ex) {
                System.out.println("RMS Error 06");
            }
        }
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final void loadScores() {
        try {
            // The second argument creates the store if it is absent, so a first run falls into the
            // empty case and uses default scores.
            RecordStore rstore = RecordStore.openRecordStore(recordStoreName, true);
            if (rstore.getNumRecords() == 0) {
                resetScores();
                rstore.closeRecordStore();
                return;
            }
            byte b[];
            // The defaults are set before reading, so a record that ends early leaves the unread
            // entries as "player" with 0.
            resetScores();
            b = rstore.getRecord(1);
            rstore.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            try {
                for (int i = 0; i < scores.length; i++) {
                    names[i] = dis.readUTF();
                    scores[i] = dis.readInt();
                }
            } catch (IOException e1) {
                System.out.println("RMS Error 08");
                return;
            } finally {
                try {
                    rstore.closeRecordStore();
                    bais.close();
                    dis.close();
                } catch (IOException ex) {
                    System.out.println("RMS Error 09");
                } catch (RecordStoreNotOpenException ex1) {
                    System.out.println("RMS Error 10");
                } catch (RecordStoreException ex1) {
                    System.out.println("RMS Error 11");
                }
            }

        } catch (RecordStoreException e) {
            System.out.println("RMS Error 07");
        }
    }

    /**
     * Drops both references before the screen is left; loadImages creates them again if they are
     * needed.
     */
    private void clearImages() {
        nameImage = null;
        letterImage = null;
    }
}
