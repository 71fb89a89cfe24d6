/*
 * Builds one level's data when constructed. loadBgConfig, loadResources and loadConfig each read a
 * /pic text file whole, split it into ';'-terminated records, and store the results in package
 * fields. loadResources turns its last three records into body, effect and background images.
 * loadConfig parses each record at fixed character offsets into spriteInfo and pathPoints. A
 * loader can fail part-way and leave its arrays partly filled. release drops the references and
 * then asks for garbage collection.
 */
package talrobex;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the images and parses the sprite tables for one level from text files under /pic.
 */
public final class SurfacePool {

	String[] bgConfig;

	short[][][] pathPoints;

	/**
	 * One row per config record, with slots 0 to 14 filled by loadConfig; slot 13 is never written
	 * and stays 0.
	 */
	short[][] spriteInfo;

	Image bodyImages[];

	Image backgroundImages[];

	Image effectImages[];

	String[] resourceLines;

	String[] configLines;

	private void loadBgConfig() {
		DataInputStream din = null;
		try {
			din = new DataInputStream(getClass().getResourceAsStream("/pic/bgconifg.txt"));
			StringBuffer sb = new StringBuffer();
			int count = 0;
			// The ';' test runs on the byte just read, before the next turn appends it, so the
			// first byte is never counted. Text after the last ';' is read but never becomes a
			// record.
			for (int tmp = din.read(); tmp != -1;) {
				sb.append((char) tmp);
				tmp = din.read();
				if (tmp == 59)
					count++;
			}
			din.close();

			String text = sb.toString();
			bgConfig = new String[count];
			int b = 0;
			int i = 0;
			int e = text.indexOf(59);
			for (i = 0; i < count; i++) {
				// The first record starts at 0, and each later one starts three characters after
				// the previous ';', skipping it and the two characters after it. Example: ab; then
				// a two-character line break then cd; gives the records ab and cd.
				if (i == 0)
					bgConfig[i] = text.substring(b, e);
				else
					bgConfig[i] = text.substring(b + 3, e);
				b = e;
				e = text.indexOf(59, e + 1);
			}

		} catch (IOException e) {
			System.out.println("SurfacePool Error 10");
			e.printStackTrace();
		}
	}

	private void loadResources(String fn) {
		DataInputStream din = null;
		try {
			din = new DataInputStream(getClass().getResourceAsStream(fn));
			byte bodyCount = 5;
			int tmp;
			StringBuffer sb = new StringBuffer();
			int count = 0;
			for (tmp = din.read(); tmp != -1;) {
				sb.append((char) tmp);
				tmp = din.read();
				if (tmp == 59)
					count++;
			}

			bodyImages = new Image[bodyCount];
			String text = sb.toString();
			resourceLines = new String[count];
			int b = 0;
			int i = 0;
			int e = text.indexOf(59);
			for (i = 0; i < count; i++) {
				if (i == 0)
					resourceLines[i] = text.substring(b, e);
				else
					resourceLines[i] = text.substring(b + 3, e);
				b = e;
				e = text.indexOf(59, e + 1);
			}

			int b1 = 0;
			// Record count-3 is a comma list of five body image names. A missing image leaves its
			// slot null and the loop goes on. A list with fewer than five names makes substring
			// throw, which this method's catch does not handle.
			int e1 = resourceLines[count - 3].indexOf(44);
			for (int i2 = 0; i2 < bodyCount; i2++) {
				StringBuffer sb0 = new StringBuffer();
				if (i2 == 0)
					sb0.append(resourceLines[count - 3].substring(b1, e1));
				else
					sb0.append(resourceLines[count - 3].substring(b1 + 1, e1));
				b1 = e1;
				e1 = resourceLines[count - 3].indexOf(44, e1 + 1);
				// When no comma is left, the end of the record closes the last name.
				if (e1 == -1)
					e1 = resourceLines[count - 3].length();
				try {
					bodyImages[i2] = Image.createImage("/pic/" + sb0);
				} catch (IOException eX) {
					System.out.println("SurfacePool Error 01");
					eX.printStackTrace();
				}
			}

			backgroundImages = new Image[1];
			try {
				// The background image is named by the last record.
				backgroundImages[0] = Image.createImage("/pic/" + resourceLines[count - 1]);
			} catch (IOException exxx) {
				System.out.println("SurfacePool Error 02");
				exxx.printStackTrace();
			}
			try {
				byte effectCount = 4;
				effectImages = new Image[effectCount];
				int b3 = 0;
				int e4 = resourceLines[count - 2].indexOf(44);
				int i5 = 0;
				// Stops at effectCount - 1, so only indices 0..2 are filled and index 3 stays null.
				// Any failure keeps the effect images already loaded.
				do {
					if (i5 >= effectCount - 1)
						break;
					StringBuffer sb1 = new StringBuffer();
					if (i5 == 0)
						sb1.append(resourceLines[count - 2].substring(b3, e4));
					else
						sb1.append(resourceLines[count - 2].substring(b3 + 1, e4));
					b3 = e4;
					e4 = resourceLines[count - 2].indexOf(44, e4 + 1);
					if (e4 == -1)
						e4 = resourceLines[count - 2].length();
					effectImages[i5] = Image.createImage("/pic/" + sb1);
					i5++;
				} while (true);
			} catch (Exception exx) {
				System.out.println("SurfacePool Error 03");
				exx.printStackTrace();
			}
		} catch (IOException ex) {
			System.out.println("SurfacePool Error 04");
			ex.printStackTrace();
		} finally {
			// The stream is closed here even when parsing fails.
			try {
				if (din != null)
					din.close();
			} catch (IOException exxxx) {
				System.out.println("SurfacePool Error 05");
				exxxx.printStackTrace();
			}
		}
	}

	public SurfacePool(int levelIndex) {
		// Example: levelIndex 2 reads /pic/resource2.txt and /pic/myconfig2.txt.
		String resourceFile = "/pic/resource" + levelIndex + ".txt";
		String configFile = "/pic/myconfig" + levelIndex + ".txt";
		try {
			// An unchecked exception from any loader lands here and skips the loaders after it, so
			// a short body list means loadConfig never runs.
			loadBgConfig();
			loadResources(resourceFile);
			loadConfig(configFile);
		} catch (Exception ex) {
			System.out.println("SurfacePool Error 06");
			ex.printStackTrace();
		}
	}

	public final void release() {
		try {
			if (bodyImages != null) {
				int i = bodyImages.length;
				for (int j = 0; j < i; j++)
					bodyImages[j] = null;

			}
			bodyImages = null;
			if (backgroundImages != null) {
				int k = backgroundImages.length;
				for (int l = 0; l < k; l++)
					backgroundImages[l] = null;

			}
			backgroundImages = null;
			if (effectImages != null) {
				int i1 = effectImages.length;
				for (int j1 = 0; j1 < i1; j1++)
					effectImages[j1] = null;

			}
			effectImages = null;
			pathPoints = null;
			spriteInfo = null;
			if (configLines != null) {
				int k1 = configLines.length;
				for (int l1 = 0; l1 < k1; l1++)
					configLines[l1] = null;

				configLines = null;
			}
			if (bgConfig != null) {
				int i2 = bgConfig.length;
				for (int j2 = 0; j2 < i2; j2++)
					bgConfig[j2] = null;

				bgConfig = null;
			}
			// resourceLines is used without a null check; if loading never set it, the exception
			// is caught as Error 07 after the other fields are already cleared, and gc still runs.
			int k2 = resourceLines.length;
			for (int l2 = 0; l2 < k2; l2++)
				resourceLines[l2] = null;

			resourceLines = null;
		} catch (Exception ex) {
			System.out.println("SurfacePool Error 07");
			ex.printStackTrace();
		}
		System.gc();
	}

	private void loadConfig(String fn) {
		DataInputStream din = null;
		try {
			din = new DataInputStream(getClass().getResourceAsStream(fn));
			StringBuffer sb = new StringBuffer();
			int count = 0;
			for (int tmp = din.read(); tmp != -1;) {
				sb.append((char) tmp);
				tmp = din.read();
				if (tmp == 59)
					count++;
			}

			configLines = new String[count];
			int b = 0;
			int i = 0;
			int e = sb.toString().indexOf(59);
			for (i = 0; i < count; i++) {
				if (i == 0)
					configLines[i] = sb.toString().substring(b, e);
				else
					configLines[i] = sb.toString().substring(b + 3, e);
				b = e;
				e = sb.toString().indexOf(59, e + 1);
			}

			// Points are stored at indices 1..pointCount, and index 0 is never written. More than
			// nine '[' overflow and are caught as Error 08.
			pathPoints = new short[count][10][4];
			spriteInfo = new short[count][15];
			for (int actIdx = 0; actIdx < count; actIdx++) {
				// Slot 0 comes from characters 17-18, slot 1 from 5-6 and slot 8 from 20-21. Slots
				// 2 to 7 are single digits at offsets after the first 'A', and slot 3 is scaled by
				// ten, so a digit 4 yields 40.
				spriteInfo[actIdx][0] = (short) Integer.parseInt(configLines[actIdx].substring(17, 19));
				spriteInfo[actIdx][1] = (short) Integer.parseInt(configLines[actIdx].substring(5, 7));
				int aIndex = configLines[actIdx].indexOf('A');
				spriteInfo[actIdx][2] = (short) Integer.parseInt(configLines[actIdx].substring(aIndex + 16, aIndex + 17));
				spriteInfo[actIdx][3] = (short) (10 * Integer.parseInt(configLines[actIdx].substring(aIndex + 4, aIndex + 5)));
				spriteInfo[actIdx][4] = (short) Integer.parseInt(configLines[actIdx].substring(aIndex + 13, aIndex + 14));
				spriteInfo[actIdx][5] = (short) Integer.parseInt(configLines[actIdx].substring(aIndex + 1, aIndex + 2));
				spriteInfo[actIdx][6] = (short) Integer.parseInt(configLines[actIdx].substring(aIndex + 10, aIndex + 11));
				spriteInfo[actIdx][7] = (short) Integer.parseInt(configLines[actIdx].substring(aIndex + 7, aIndex + 8));
				spriteInfo[actIdx][8] = (short) Integer.parseInt(configLines[actIdx].substring(20, 22));
				int openBrace = configLines[actIdx].indexOf('{');
				// Slot 9 is the digit just before '{', and slot 10 is the count of '[' in the
				// record.
				spriteInfo[actIdx][9] = (short) Integer.parseInt(configLines[actIdx].substring(openBrace - 1, openBrace));
				int pointCount = 0;
				int len = configLines[actIdx].length();
				for (int i2 = 0; i2 < len; i2++) {
					if (configLines[actIdx].charAt(i2) == '[')
						pointCount++;
				}

				spriteInfo[actIdx][10] = (short) pointCount;
				int bracket = configLines[actIdx].indexOf('[');
				for (int j2 = 1; j2 <= pointCount; j2++) {
					// For each '[', value 0 is the digit before it. Values 1 and 2 are three-digit
					// numbers negated when the letter before them is R, so R120 gives -120 and any
					// other letter keeps 120. Value 3 is the two digits at offsets 11-12.
					pathPoints[actIdx][j2][0] = (short) Integer.parseInt(configLines[actIdx].substring(bracket - 1, bracket));
					pathPoints[actIdx][j2][1] = (short) (configLines[actIdx].substring(bracket + 1, bracket + 2).equals("R") ? -1 * Integer
							.parseInt(configLines[actIdx].substring(bracket + 2, bracket + 5)) : Integer.parseInt(configLines[actIdx].substring(bracket + 2, bracket + 5)));
					pathPoints[actIdx][j2][2] = (short) (configLines[actIdx].substring(bracket + 6, bracket + 7).equals("R") ? -1 * Integer
							.parseInt(configLines[actIdx].substring(bracket + 7, bracket + 10)) : Integer.parseInt(configLines[actIdx].substring(bracket + 7, bracket + 10)));
					pathPoints[actIdx][j2][3] = (short) Integer.parseInt(configLines[actIdx].substring(bracket + 11, bracket + 13));
					bracket = configLines[actIdx].indexOf('[', bracket + 1);
				}

				int closeBrace = configLines[actIdx].indexOf('}');
				// The two digits starting two characters after the first '}' give the repeat count
				// in slot 11.
				short repeats = (short) Integer.parseInt(configLines[actIdx].substring(closeBrace + 2, closeBrace + 4));
				spriteInfo[actIdx][11] = repeats;
				// "D".endsWith checks the last character: D gives slot 12 the value 0, and
				// anything else gives 1.
				if ("D".endsWith(configLines[actIdx].substring(configLines[actIdx].length() - 1)))
					spriteInfo[actIdx][12] = 0;
				else
					spriteInfo[actIdx][12] = 1;
				spriteInfo[actIdx][14] = 1;
				// Each record string is dropped once parsed, so after a full pass configLines
				// holds only nulls.
				configLines[actIdx] = null;
			}

		} catch (Exception ex) {
			// Records after the failing one keep zeroed spriteInfo and pathPoints rows, since both
			// arrays were allocated before the loop.
			System.out.println("SurfacePool Error 08");
			ex.printStackTrace();
		} finally {
			try {
				if (din != null)
					din.close();
			} catch (IOException exx) {
				System.out.println("SurfacePool Error 09");
				exx.printStackTrace();
			}
		}
	}
}
