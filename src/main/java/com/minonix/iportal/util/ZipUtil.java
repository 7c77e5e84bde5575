package com.minonix.iportal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Unpacks the zip file into outPath, keeping its directory structure.
	 */
	public static void UnZipFolder(File zipFile, String outPath) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(outPath, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				}
				in.closeEntry();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Adds the file to the zip as rootPath + entryName (a directory with all it holds). A file
	 * that cannot be read is logged and left out.
	 */
	public static void zipFiles(File file, ZipOutputStream out, String rootPath, String entryName) {
		String path = rootPath + entryName;
		try {
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				if (children != null) {
					for (File child : children) {
						zipFiles(child, out, path + "/", child.getName());
					}
				}
			} else {
				InputStream in = new FileInputStream(file);
				try {
					out.putNextEntry(new ZipEntry(path));
					copy(in, out);
					out.closeEntry();
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			SeuLogUtil.error("ZipUtil", "压缩文件失败：" + file, e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

}
