/*
 * Builds a synthetic 3D volume as a stack of 256x256 RGB slices: a white ball on black, optionally
 * with three small gray spheres painted over it. getData then exports it as an int grid scaled
 * from the green channel, with Gaussian noise and a constant shift added. generateBasicImage must
 * run before drawSphere, which paints onto the existing slices.
 */
package generator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Random;

public class GeneratedImage {

	private BufferedImage[] slices;

	public static void main(String[] args) {
		GeneratedImage g = new GeneratedImage(20, 30, 40);
		
		g.setNoisiness(10000);
	}

	private int nSlices = 200;
	private int noisiness = 0;
	private int shift = 0;

	public GeneratedImage(int color1, int color2, int color3) {
		this();
		drawSphere(50, 108, 128, 10, new Color(color1, color1, color1));
		drawSphere(50, 128, 128, 10, new Color(color2, color2, color2));
		drawSphere(50, 148, 128, 10, new Color(color3, color3, color3));
	}

	public GeneratedImage(int nSlices) {
		// Assigned before generateBasicImage so the array gets this many slices instead of the
		// default 200.
		this.nSlices = nSlices;
		generateBasicImage();
	}
	
	public GeneratedImage() {
		generateBasicImage();
	}

	public void generateBasicImage() {
		slices = new BufferedImage[nSlices];

		for (int i = 0; i < slices.length; i++) {
			slices[i] = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			Graphics g = slices[i].getGraphics();
			g.setColor(Color.black);
			g.fillRect(0, 0, 256, 256);
		}

		for (int z = 5; z < nSlices; z++) {
			Graphics g = slices[z].getGraphics();
			g.setColor(Color.white);
			// With 200 slices, z=5 gives sqrt(10000-9025)=31 and z=100 gives 100, centered on
			// pixel (128,128); slices 0 to 4 stay black.
			int radius = (int) Math.sqrt(Math.pow((nSlices / 2), 2) - Math.pow((z - (nSlices / 2)), 2));

			g.fillOval(128 - radius, 128 - radius, 2 * radius, 2 * radius);
		}
	}

	public void drawSphere(int z, int x, int y, int radius, Color color) {

		// Paints slices z-radius to z+radius, so both must lie inside the array; radius 10 at z=50
		// covers slices 40 to 60, with disk radius 0 at each end and 10 in the middle.
		for (int i = 0; i <= 2 * radius; i++) {
			Graphics g = slices[z + i - radius].getGraphics();
			g.setColor(color);

			int tempRadius = (int) Math.sqrt(Math.pow(radius, 2) - Math.pow(i - radius, 2));
			System.out.println(tempRadius);
			g.fillOval(x - tempRadius, y - tempRadius, 2 * tempRadius, 2 * tempRadius);
			System.out.println("slice=" + (z + i));
		}
	}

	public int[][][] getData() {
		int[][][] data = new int[slices.length][256][256];

		for (int z = 5; z < slices.length; z++) {

			for (int x = 0; x < 256; x++) {
				for (int y = 0; y < 256; y++) {
					// Green 255 becomes 25,500,000; slices 0 to 4 are skipped and stay 0 before
					// the noise.
					data[z][x][y] = 100000 * new Color(slices[z].getRGB(x, y)).getGreen();
					if (data[z][x][y] < 0) {
						data[z][x][y] = 0;
					}
				}
			}
		}

		Random r = new Random();

		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[0].length; j++) {
				for (int k = 0; k < data[0].length; k++) {
					double g = r.nextGaussian();
					// The clamp above runs before this step, so the result can be negative; the
					// compound assignment truncates the double sum to int.
					data[i][j][k] += g * noisiness + shift;
				}
			}
		}
		
		return data;
	}
	
	public void setNoisiness(int n){
		noisiness = n;
	}
	
	public void setShift(int s){
		shift = s;
	}

}
