package com.melvotro.util;

import java.io.File;
import java.util.Comparator;

/**
 * @description
 *              최근에 수정된 파일이 앞에 오도록 정렬 (가장 오래된 파일이 마지막)
 */
public class ModifiedDate implements Comparator<File> {
	public int compare(File f1, File f2) {
		return Long.compare(f2.lastModified(), f1.lastModified());
	}
}
