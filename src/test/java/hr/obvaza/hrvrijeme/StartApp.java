/*
 * Starts the app under Robolectric with native graphics, waits for its load, prints the Trenutno
 * fields and the seven-day grid, then draws each tab. id looks view ids up by name so the loops
 * can build names like tvTempMinMax2_3. slika hides one scroll view, lays the whole window out
 * again and writes what it draws to a PNG.
 */
package hr.obvaza.hrvrijeme;

import static hr.obvaza.hrvrijeme.HrVrijemeActivityTest.tekst;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not one of the tests: the stand-in serves stubs/data, the app starts
 * as Android starts it, its load finishes, the Trenutno and Prognoza tabs are printed and each is
 * drawn to target/hrvrijeme-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The finally block makes the stop call run even when start-up, loading or drawing throws.
		AppHarness h = new AppHarness(new File("stubs/data"));
		try {
			HrVrijemeActivity a = AppHarness.pokreni();
			AppHarness.cekaj();
			System.out.println("== Trenutno ==");
			for (int id : new int[] { R.id.tvNazivMjesta, R.id.tvTermin, R.id.tvTemperaturaVrijednost,
					R.id.tvOpisVrijednost, R.id.tvVlagaVrijednost, R.id.tvTlakVrijednost, R.id.tvVjetarVrijednost }) {
				System.out.println("  " + tekst(a, id));
			}
			System.out.println("== Prognoza ==\n  " + tekst(a, R.id.tvPrognozaTitle));
			String[] slotovi = { "prijepodne", "poslijepodne", "noć" };
			for (int d = 1; d <= 7; d++) {
				// A day label may span two lines, so it is folded onto one and padded to 26
				// characters to keep the min/max column aligned.
				System.out.printf("  %-26s %s%n", tekst(a, id("tvDan" + d)).replace('\n', ' '), tekst(a, id("tvTempMinMax" + d)));
				// The d <= 3 test gives only the first three days their part-of-day rows: day 2
				// prints tvTempMinMax2_1 to 2_3 under prijepodne, poslijepodne and noć, and days 4
				// to 7 print none.
				for (int s = 1; d <= 3 && s <= 3; s++) {
					System.out.printf("      %-22s %s%n", slotovi[s - 1], tekst(a, id("tvTempMinMax" + d + "_" + s)));
				}
			}
			// Robolectric's TabHost shows every tab's content at once; Android shows the current one.
			a.findViewById(R.id.llTwitter).setVisibility(View.GONE);
			a.findViewById(R.id.tableRow7).performClick();
			slika(a, R.id.svPrognoza, "trenutno");
			a.findViewById(R.id.svTrenutno).setVisibility(View.GONE);
			// The first slika call left svPrognoza gone, so it must be made visible again before
			// the second picture.
			a.findViewById(R.id.svPrognoza).setVisibility(View.VISIBLE);
			slika(a, R.id.svTrenutno, "prognoza");
		} finally {
			h.stop();
		}
	}

	private static int id(String naziv) throws ReflectiveOperationException {
		// R.id fields are static ints, hence getInt(null). A name with no field throws
		// NoSuchFieldException.
		return R.id.class.getField(naziv).getInt(null);
	}

	private static void slika(HrVrijemeActivity a, int skriveni, String ime) throws Exception {
		a.findViewById(skriveni).setVisibility(View.GONE);
		View root = a.getWindow().getDecorView();
		// Measuring at the window's current size with EXACTLY and laying out again applies the
		// visibility change before drawing. A zero width or height would make createBitmap throw.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/hrvrijeme-" + ime + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}
}
