/*
 * Collects cropped 600x710 frames from a photo editing session and turns them into an MP4, all
 * through one shared instance. initProject wipes and recreates the temp folder under external
 * storage. Each adicionaBitmap call then scales the bitmap up to at least the frame size, crops
 * the centre, writes the crop there as a timestamp-named JPEG and makes it the current bitmap.
 * saveVideo encodes a combined first/last picture followed by the frames held in memory. getData
 * and getDataImageItem reload every temp JPEG in name order, which for these equal-length
 * millisecond names is the order they were saved.
 */
package br.com.brinotro.photodistortion.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import br.com.brinotro.photodistortion.main.ImageItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.jcodec.api.android.SequenceEncoder;

public class CreateVideo {

	/**
	 * Raw list that callers also reach through getListaBitmap; adicionaBitmap keeps it at one
	 * entry at most, because any entry added beyond the first is taken out again at once.
	 */
	protected ArrayList listaBitmap = new ArrayList();
	/**
	 * Eager singleton; the private constructor below leaves this as the only instance.
	 */
	public static CreateVideo createVideo = new CreateVideo();
	private Bitmap currentBitmap=null;

	public static final int WIDTH = 600;
	public static final int HEIGHT = 710;

	
	private CreateVideo() {

	}

	/**
	 * Deletes the temp folder recursively and then recreates it, so JPEGs from an earlier session
	 * do not show up in getData.
	 */
	public void initProject() {
		File dirTemp = new File(Environment.getExternalStorageDirectory() + "/"
				+ "Photodistortion"+"/Photo/temp/");
		delete(dirTemp);
		CreateVideo.getInstancia();
		createDirIfNotExists("Photodistortion"+"/Photo/temp/");

	}

	public static CreateVideo getInstancia() {
		return createVideo;
	}

	public Bitmap getLatsBitmap(){
		return currentBitmap;
	}
	/**
	 * Drops the last list entry before adding the new frame; on an empty list size()-1 is -1 and
	 * remove throws IndexOutOfBoundsException. The replaced frame's JPEG stays in the temp folder.
	 */
	public void trocaUltima(Bitmap bitmap) throws Exception{
		listaBitmap.remove(listaBitmap.size()-1);
		adicionaBitmap(bitmap);
	}
	/**
	 * Takes ownership of bitmap: it is recycled here, so callers must not draw it afterwards.
	 */
	public void adicionaBitmap(Bitmap bitmap) throws Exception {
		try {

			Log.i("width", " " + bitmap.getWidth());
			Log.i("height", " " + bitmap.getHeight());

			// Each side is raised to at least the frame size. For example, 400x1000 is passed to
			// Util.getResizedBitmap as 600x1000; if the result has that size, the crop keeps x
			// 0..600 and y 145..855.
			int x = bitmap.getWidth() < WIDTH ? WIDTH : bitmap.getWidth();
			int y = bitmap.getHeight() < HEIGHT ? HEIGHT : bitmap.getHeight();

			if (x != bitmap.getWidth() || y != bitmap.getHeight()) {
				Log.i("xy", "x=" + x + " y=" + y);
				bitmap = Util.getResizedBitmap(bitmap, x, y);
			}

			// crop a 600x710 area around the center
			int x2 = bitmap.getWidth() / 2 + WIDTH / 2;
			int x1 = bitmap.getWidth() / 2 - WIDTH / 2;

			int y2 = bitmap.getHeight() / 2 + HEIGHT / 2;
			int y1 = bitmap.getHeight() / 2 - HEIGHT / 2;
			
			Bitmap tmp = ImageHelper.cut(bitmap, x1, y1, x2, y2);
			bitmap.recycle();
			
			listaBitmap.add(tmp);
			
			// The file name is the current time in milliseconds, so two frames saved in the same
			// millisecond share one name and the later one replaces the earlier.
			ImageHelper.saveSeq(tmp, Environment.getExternalStorageDirectory()
					+ "/"+"Photodistortion"+"/Photo/temp/");
			
			currentBitmap=tmp;
			// Removes the entry just added whenever one was already present, so only the first
			// crop stays in memory; later crops live on disk and in currentBitmap.
			if (listaBitmap.size() > 1) {
				listaBitmap.remove(listaBitmap.size() - 1);
				Log.i("Size", "add");
			}
			Log.i("Size", "--" + listaBitmap.size());

			
		} catch (Exception e) {
			throw e;
		}
	}

	public ArrayList getListaBitmap() {
		return listaBitmap;
	}

	/**
	 * Needs at least one frame in the list: get(size()-1) on an empty list throws
	 * IndexOutOfBoundsException, which the IOException handler does not catch.
	 */
	public void saveVideo() {
		createDirIfNotExists("Photodistortion"+"/Video/");
		createDirIfNotExists("Photodistortion"+"/Photo/");

		try {

			SequenceEncoder se = new SequenceEncoder(new File(
					Environment.getExternalStorageDirectory() + "/"
							+ "Photodistortion"+"/Video/"
							+ System.currentTimeMillis() + "jcodec_enc.mp4"));
			// Also stores the newest list frame as a standalone photo under Photo.
			ImageHelper.saveSeq((Bitmap) listaBitmap.get(listaBitmap.size() - 1),
					Environment.getExternalStorageDirectory() + "/"
							+ "Photodistortion"+"/Photo/");
      
			Bitmap combineImages = Util.combineImages((Bitmap) listaBitmap.get(0),  (Bitmap) listaBitmap.get(listaBitmap.size()-1));
			
			
			// Scaled to the frames' 600x710, since the encoder takes every frame at the first one's
			// size.
			Bitmap startBitmapv1 = Util.getResizedBitmap(combineImages, WIDTH, HEIGHT);
			
			// The opening picture is encoded four times, so it stays on screen for four frames;
			// each list frame then gets three.
			se.encodeImage(startBitmapv1);
			se.encodeImage(startBitmapv1);
			se.encodeImage(startBitmapv1);
			se.encodeImage(startBitmapv1);
			
			

			Log.i("xxxx", "IO" + listaBitmap.size());

			int count = 0;
			for (Iterator iterator = listaBitmap.iterator(); iterator.hasNext();) {
				Bitmap bitmap = (Bitmap) iterator.next();
				count++;
				Log.i("xxxx", "IO" + count);
				se.encodeImage(bitmap);
				se.encodeImage(bitmap);
				se.encodeImage(bitmap);
				
			}
			se.finish();
		} catch (IOException e) {

			e.printStackTrace();
			Log.e("xxxx", "IO", e);

		}
	}

	/**
	 * Resolves path under external storage. Returns true when the folder already exists or mkdirs
	 * created it, and false only when creation failed.
	 */
	public static boolean createDirIfNotExists(String path) {
		boolean ret = true;

		File file = new File(Environment.getExternalStorageDirectory(), path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e("TravellerLog :: ", "Problem creating Image folder");
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Depth-first: children go before the folder itself, because File.delete fails on a non-empty
	 * directory. listFiles gives null for plain files and missing paths, which ends the recursion.
	 */
	boolean delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files)
				delete(c);
		}
		return f.delete();
	}

	public void clearList() {
		getListaBitmap().clear();

	}

	/**
	 * For positive dimensions width becomes maxSize and height follows the aspect ratio; for
	 * example, 1200x800 with maxSize 600 gives ratio 1.5 and 600x400.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();

		float bitmapRatio = (float) width / (float) height;
		if (bitmapRatio > 0) {
			width = maxSize;
			height = (int) (width / bitmapRatio);
		} else {
			height = maxSize;
			width = (int) (height * bitmapRatio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	/**
	 * File.delete signals failure by returning false, which is ignored here; the catch only sees
	 * runtime errors such as a null name.
	 */
	public void removeFileTemp(String name) {
		try {
			File file = new File(name);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes each temp file in name order, each down-sampled against the 640x480 limit of
	 * createBitmapFromFilename. A file that fails to decode adds null, and an exception returns
	 * the bitmaps read so far.
	 */
	public ArrayList<Bitmap> getData() {
		ArrayList<Bitmap> listaBitmap = new ArrayList<Bitmap>();
		try {

			String path = Environment.getExternalStorageDirectory().toString()
					+ "/"+"Photodistortion"+"/Photo/temp/";
			Log.d("Files", "Path: " + path);
			File f = new File(path);
			File file[] = f.listFiles();

			if (file != null && file.length > 1) {
				Arrays.sort(file, new Comparator<File>() {
					@Override
					public int compare(File object1, File object2) {
						return object1.getName().compareTo(object2.getName());
					}
				});
			}


			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					Log.d("Files", "FileName:" + file[i].getName());

					String path1 = Environment.getExternalStorageDirectory()
							.toString();
					Bitmap tmp = ImageHelper.createBitmapFromFilename(path1
							+ "/"+"Photodistortion"+"/Photo/temp/"
							+ file[i].getName());
					listaBitmap.add(tmp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listaBitmap;
	}

	/**
	 * Same walk as getData, but each bitmap is wrapped in an ImageItem with the file's absolute
	 * path, the form removeFileTemp takes.
	 */
	public ArrayList<ImageItem> getDataImageItem() {
		ArrayList<ImageItem> listaBitmap = new ArrayList<ImageItem>();
		try {

			String path = Environment.getExternalStorageDirectory().toString()
					+ "/"+"Photodistortion"+"/Photo/temp/";
			Log.d("Files", "Path: " + path);
			File f = new File(path);
			File file[] = f.listFiles();

			if (file != null && file.length > 1) {
				Arrays.sort(file, new Comparator<File>() {
					@Override
					public int compare(File object1, File object2) {
						return object1.getName().compareTo(object2.getName());
					}
				});
			}


			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					Log.d("Files", "FileName:" + file[i].getName());

					String path1 = Environment.getExternalStorageDirectory()
							.toString();
					Bitmap tmp = ImageHelper.createBitmapFromFilename(path1
							+ "/"+"Photodistortion"+"/Photo/temp/"
							+ file[i].getName());
					ImageItem imagemItem = new ImageItem(tmp,path1
							+ "/"+"Photodistortion"+"/Photo/temp/"
							+ file[i].getName());
					imagemItem.setPath(path1
							+ "/"+"Photodistortion"+"/Photo/temp/"
							+ file[i].getName());
					listaBitmap.add(imagemItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listaBitmap;
	}

	
}
