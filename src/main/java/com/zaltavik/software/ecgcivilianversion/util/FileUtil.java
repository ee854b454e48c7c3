/*
 * Saves bitmaps, appends bytes or text to files, reads whole files back and copies files between
 * fixed absolute directories. The picture directory is the source for createIfNotExist, saveImage
 * and moveFile, and the move directory is moveFile's target. The constructor creates the move
 * directory so that moveFile has a target folder. Errors are logged or swallowed and come back as
 * false or null rather than thrown. The out path is relative and is only handed out by its getter.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	/**
	 * Paths are built by plain string concatenation, so each directory field ends with a slash and
	 * callers pass bare file names.
	 */
	private  String filePath = "/storage/emulated/0/Pictures/";//录波图片
	private  String filePathOut =  "ecgdata/data_out/";
	private  String filePathMove = "/storage/emulated/0/xlcp/ecgdata/data_in/";//原始文件存放

    public String getFilePath() {
        return filePath;
    }

    public String getFilePathMove() {
        return filePathMove;
    }

    public FileUtil(){
		// Runs on every construction; if the directory already exists nothing happens, and a
		// failed mkdirs is not reported.
		createNewPath(filePathMove);
	}
	/**
	 * 创建文件
	 * 
	 * @param fileName
	 *            文件名称
	 * @return 文件名称
	 */
	public String createIfNotExist(String fileName) {
		File file = new File(filePath + fileName);
		if (!file.exists()) {
			try {
				// A failure to create the file is swallowed, and the name is returned either way,
				// so the return value does not confirm the file exists.
				file.createNewFile();
			} catch (Exception e) {
			}
		}
		return fileName;
	}

	/**
	 * 保存bitmap到sd卡
	 * 
	 * @param fileName
	 * @param bitmap
	 * @return true成功，false失败
	 */
	public boolean saveImage(String fileName, Bitmap bitmap) {
		boolean result = false;
		File file = new File(filePath + fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
			}
		}
		FileOutputStream fos = null;
        try {
            // A file with this name already there is replaced by the new JPEG.
            fos = new FileOutputStream(filePath + fileName, false);
            // The quality argument is 90 on the 0–100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            result = true;
        } catch (Exception e) {
            Log.e("fileUtil",e.toString());
        } finally {
			try {
				if (fos != null) {
					// This runs in finally, so the stream is flushed and closed whether or not
					// compress threw.
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public  String createNewPath(String path){
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (Exception e) {
				Log.e("fileUtil",e.toString());
			}
		}
		return path;
	}

	/**
	 * 向文件写入Byte数组
	 * 
	 * @param    filePath
	 *            文件
	 * @param    data
	 * @return true成功，false失败
	 */
	public boolean writeBytes(String filePath, byte[] data) {
		boolean result = false;
		FileOutputStream fos = null;
		try {
			// Opens in append mode, so repeated calls add to the end of the file, unlike
			// saveImage, which truncates.
			fos = new FileOutputStream(filePath, true);
			fos.write(data);
			result = true;
		} catch (Exception e) {
			Log.e("fileUtil",e.toString());
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 读文件转Byte数组
	 * 
	 * @param    file
	 *            文件路径
	 * @return 文件内容，失败时为null
	 */
	public static byte[] readBytes(String file) {
		FileInputStream fis = null;
		byte[] buf = null;
		try {
			fis = new FileInputStream(file);
			// The buffer is sized from available() and filled by a single read call.
			int len = fis.available();
			buf = new byte[len];
			fis.read(buf);
		} catch (Exception e) {
			Log.e("fileUtil",e.toString());
            // Any failure gives null, so callers such as readString must handle a null array.
            buf = null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buf;
	}

	/**
	 * 文本写入SDCARD文件
	 * 
	 * @param    file
	 *            文件
	 * @param    data
	 * @param    charSet
	 */
	public void writeString(String file, String data, String charSet) {
		try {
			// An unknown charset name throws here and is silently caught, so nothing is written
			// and the caller is not told.
			byte[] buf = data.getBytes(charSet);
			writeBytes(file, buf);
		} catch (Exception e) {
		}
	}

	public static String readString(String file, String charSet) {
		byte[] buf = readBytes(file);
        String ret = null;
		try {
			// If readBytes returned null, this constructor throws, the exception is caught, and
			// null is returned.
			ret = new String(buf, charSet);
		} catch (Exception e) {
		}
		return ret;
	}

	public boolean moveFile(String fileName) {
		boolean result = false;
		InputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			inStream = new FileInputStream(filePath + fileName);
			// Without the append flag, an existing file of the same name in the move directory is
			// overwritten; the source file is copied, not deleted.
			outStream = new FileOutputStream(filePathMove + fileName);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop; the buffer is copied 1024
			// bytes at a time.
			while ((length = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, length);
			}
			result = true;
		} catch (Exception e) {
            Log.e("fileUtil",e.toString());
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
                Log.e("fileUtil",e.toString());
			}
		}
		return result;
	}


    public String getFilePathOut() {
        return filePathOut;
    }
}
