/*
 * Turns pen samples into a paged output file using a native STF encoder loaded from apr3_jni.
 * GatheringStrokes packs each sample into a 17-byte slot; UpdatePage passes the slots to WriteStf
 * and appends the encoded bytes from GetStf to the current page's data. CheckChangedPage opens the
 * encoder on the first sample and, when the page address changes, writes the old page (page
 * header, encoded data, end byte) and reopens the encoder. Callers run Open, then GatheringStrokes
 * for each sample, then Close, which writes the last page when the encoder is open, adds the pen
 * record and rewrites the header's page count.
 */
package com.rallavio.sdk.adp601.hid;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Its state fields are not synchronized; only WriteStf and GetStfSize are declared synchronized.
 */
public class PGCControl {
	static final String TAG = "PGCControl";
	public boolean g_PGC_st_flag;
	/**
	 * Address of the page whose samples are being collected; 0 means no page has started, which
	 * sends the next CheckChangedPage call into its first-page branch.
	 */
	long oldPageAddr;
	/**
	 * Wall-clock milliseconds at which the current page began; UpdatePage passes it to WriteStf as
	 * 8 little-endian bytes.
	 */
	long pageStartTime;
	/**
	 * Zero-based index of the current page, so the header records pageIndex + 1 pages; after two
	 * page switches it is 2 and the count written is 3.
	 */
	int pageIndex;
	/**
	 * Pen identifier written big-endian into the pen record at Close, so SetPenID must be called
	 * before Close to take effect.
	 */
	long penId;
	/**
	 * Encoded STF bytes of the current page, grown by each UpdatePage call and set back to null
	 * once the page is written to the file.
	 */
	byte[] stfData;
	/**
	 * Page address of the most recent sample; UpdatePage re-checks the page against it after
	 * encoding.
	 */
	public long pgc_g_lastest_pageaddr;
	/**
	 * Raw samples waiting to be encoded, strokeCount slots of 17 bytes each; null when none are
	 * pending.
	 */
	byte[] strokeBuffer;
	/**
	 * True only while OpenStf has returned 0 for the current page; UpdatePage does nothing while
	 * it is false.
	 */
	boolean stfOpen;
	/**
	 * Output file; null when it is not open, in which case every write helper skips writing.
	 */
	RandomAccessFile outputFile;
	/**
	 * Bytes per raw sample: 8 for the timestamp, 4 each for x and y, 1 for force.
	 */
	int strokeSize;
	int strokeCount;
	int reserved;
	boolean unusedFlag;

	static {
		// Loads the library behind the native methods below when the class is first initialized;
		// if it cannot be found, initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("apr3_jni");
	}

	public PGCControl() {
		g_PGC_st_flag = true;
		oldPageAddr = 0;
		pageStartTime = 0;
		pageIndex = 0;
		penId = 0;
		pgc_g_lastest_pageaddr = 0;
		stfOpen = false;
		outputFile = null;
		strokeSize = 17;
		strokeCount = 0;
		reserved = 0;
		unusedFlag = false;
	}


	public void SetPenID(long penID) {
		penId = penID;
	}

	/**
	 * GatheringStrokes also sets this on every sample, so a value set here is replaced by the next
	 * sample's address.
	 */
	public void SetLastestPageAddress(long pageaddress) {
		pgc_g_lastest_pageaddr = pageaddress;
	}

	/**
	 * Starts a new output file and takes pageaddr as the current page; passing 0 leaves the
	 * first-page setup (placeholder header, OpenStf) to the first sample. On failure the current
	 * page is reset to 0 and false is returned.
	 */
	public boolean Open(String filename, long pageaddr) {
		Log.d(TAG, "[SDK_601]Open] Enter");
		oldPageAddr = pageaddr;

		if (openOutput(filename) == false) {
			oldPageAddr = 0;
			Log.d(TAG, "[SDK_601]Open] Fail");
			return false;
		} else {
			Log.d(TAG, "[SDK_601]Open] Exit");
			return true;
		}
	}

	/**
	 * Finishes the file: encodes pending samples, writes the last page, the pen record and the
	 * final header, closes the encoder and the file, and resets page state so the instance can be
	 * reused. The result reflects only whether the file closed without an IOException; failures in
	 * the write helpers are not reported.
	 */
	public boolean Close() {
		boolean result = false;
		if (stfOpen == true) {
			// Pending samples are encoded first so they become part of the last page.
			if (strokeCount > 0) {
				UpdatePage();
				// The section length counts the end byte: data that already ends in 0x80 is
				// written as is, otherwise one 0x80 byte is appended and counted, so 500 encoded
				// bytes give a length of 501.
				if (stfData[stfData.length - 1] == (byte) 0x80) {
					writePageHeader(oldPageAddr, stfData.length);
					writeBytes(stfData);
				} else {
					writePageHeader(oldPageAddr, stfData.length + 1);
					writeBytes(stfData);
					writeEndOfStream();
				}

				// The pen record follows the last page; the global header is then rewritten at
				// offset 0 with the final page count, replacing the placeholder written for the
				// first page.
				writePenIdRecord(penId);
				writeGlobalHeader(pageIndex + 1);

				stfData = null;

				resetStrokes();

				CloseStf();

				stfOpen = false;
				pageStartTime = 0;
				oldPageAddr = 0;
				pageIndex = 0;
			} else {

				// Same page write as above, for the case where every sample was already encoded
				// before Close.
				if (stfData[stfData.length - 1] == (byte) 0x80) {
					writePageHeader(oldPageAddr, stfData.length);
					writeBytes(stfData);
				} else {
					writePageHeader(oldPageAddr, stfData.length + 1);
					writeBytes(stfData);
					writeEndOfStream();
				}

				writePenIdRecord(penId);
				writeGlobalHeader(pageIndex + 1);

				stfData = null;

				resetStrokes();

				CloseStf();

				stfOpen = false;
				pageStartTime = 0;
				oldPageAddr = 0;
				pageIndex = 0;
			}
		} else {
			// With no encoder open no page data is written here; the file still gets the pen
			// record and a header.
			writePenIdRecord(penId);
			writeGlobalHeader(pageIndex + 1);
			stfData = null;
			resetStrokes();
			pageStartTime = 0;
			oldPageAddr = 0;
			pageIndex = 0;
		}
		// closeOutput also reports success when no file was open.
		if (closeOutput() == true) {
			result = true;
		}
		return result;
	}

	/**
	 * Appends one sample for ullPageAddress. CheckChangedPage runs first so a page switch flushes
	 * the previous page, with samples not yet passed to UpdatePage, before this sample lands in a
	 * fresh buffer. The buffer grows by 17 bytes and is copied on every
	 * call.
	 */
	public void GatheringStrokes(long timestamp, long ullPageAddress, long x,
			long y, int force) {
		// For the very first sample, with no page started yet, this also writes the placeholder
		// header and opens the encoder.
		CheckChangedPage(ullPageAddress);
		byte[] tmpbuff = growStrokeBuffer(strokeBuffer);

		// A null buffer means no samples are pending, after construction or a reset, so the new
		// single-slot array is used as is.
		if (strokeBuffer != null) {
			System.arraycopy(strokeBuffer, 0, tmpbuff, 0, strokeBuffer.length);
			strokeBuffer = tmpbuff;
		} else {
			strokeBuffer = tmpbuff;
		}
		// The timestamp is stored as 8 little-endian bytes at the start of the slot; the third
		// sample (strokeCount 2) starts at offset 34.
		strokeBuffer[strokeOffset(strokeCount) + 0] = (byte) ((timestamp >> 0) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 1] = (byte) ((timestamp >> 8) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 2] = (byte) ((timestamp >> 16) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 3] = (byte) ((timestamp >> 24) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 4] = (byte) ((timestamp >> 32) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 5] = (byte) ((timestamp >> 40) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 6] = (byte) ((timestamp >> 48) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 7] = (byte) ((timestamp >> 56) & 0xff);

		// x and y keep only their low 32 bits, little-endian at offsets 8 and 12, and force keeps
		// only its low byte at offset 16.
		strokeBuffer[strokeOffset(strokeCount) + 8] = (byte) ((x >> 0) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 9] = (byte) ((x >> 8) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 10] = (byte) ((x >> 16) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 11] = (byte) ((x >> 24) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 12] = (byte) ((y >> 0) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 13] = (byte) ((y >> 8) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 14] = (byte) ((y >> 16) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 15] = (byte) ((y >> 24) & 0xff);
		strokeBuffer[strokeOffset(strokeCount) + 16] = (byte) (force & 0xff);

		// strokeCount must equal the number of filled slots, because it is passed to WriteStf as
		// the sample count.
		strokeCount++;

		Log.d("TOM", "g_source_stf_index : " + strokeCount);
		// Recorded after CheckChangedPage, so during a page switch UpdatePage's own re-check still
		// sees the old address and does not switch a second time.
		SetLastestPageAddress(ullPageAddress);
	}

	/**
	 * Handles the first sample and page switches; it always returns false, so the result does not
	 * tell callers whether the page changed.
	 */
	public boolean CheckChangedPage(long pageaddr) {
		Log.d(TAG, "[SDK_601]CheckChangedPage] Enter");

		// No page started yet: the header written here counts pageIndex + 1 pages and is rewritten
		// by Close with the final count.
		if (oldPageAddr == 0) {
			Log.d(TAG, "[SDK_601]CheckChangedPage] pgc_old_pageaddr == 0");

			writeGlobalHeader(pageIndex + 1);

			Log.d(TAG, "[SDK_601]CheckChangedPage] OpenStf() == 0 : Start");
			// stfOpen is set only on a 0 result; otherwise UpdatePage skips encoding for this
			// page.
			int res = OpenStf();
			if (res == 0) {
				Log.d(TAG, "[SDK_601]CheckChangedPage] OpenStf() == 0");
				stfOpen = true;
			}
			Log.d(TAG, "[SDK_601]CheckChangedPage] OpenStf() == 0 : End");

			// Start time of the first page, sent to the encoder with every batch of samples on
			// this page.
			pageStartTime = System.currentTimeMillis();
			oldPageAddr = pageaddr;
		} else if (oldPageAddr != 0 && oldPageAddr != pageaddr) {
			Log.d(TAG,
					"[SDK_601]CheckChangedPage] pgc_old_pageaddr != 0 && pgc_old_pageaddr != pageaddr");

			// Samples gathered since the last UpdatePage are encoded into the old page first. The
			// page is flushed before the native STF is closed and reopened for the new page.
			if (strokeCount > 0) {
				UpdatePage();
			}
			// stfData must hold the old page's encoded bytes here; when samples are pending, the
			// UpdatePage call above fills it.
			if(stfData[stfData.length - 1] == (byte)0x80) {
				Log.d(TAG, "[SDK_601]CheckChangedPage] g_stf_data[g_stf_data.length-1] == 0x80 : true");
				writePageHeader(oldPageAddr, stfData.length);
				writeBytes(stfData);
			} else {
				Log.d(TAG, "[SDK_601]CheckChangedPage] g_stf_data[g_stf_data.length-1] == 0x80 : false");
				writePageHeader(oldPageAddr, stfData.length + 1);
				writeBytes(stfData);
				writeEndOfStream();
			}

			// The old page's state is cleared before reopening so the new page's encoded data
			// starts empty.
			stfData = null;
			resetStrokes();

			CloseStf();

			stfOpen = false;
			pageStartTime = System.currentTimeMillis();
			oldPageAddr = pageaddr;
			// Counts the finished page, so Close writes pageIndex + 1 as the page count; one
			// switch gives 2.
			pageIndex++;

			// The encoder is reopened for the new page; as in the first-page branch, stfOpen is
			// set only on a 0 result.
			int result = OpenStf();
			if (result == 0) {
				stfOpen = true;
			}
		}
		Log.d(TAG, "[SDK_601]CheckChangedPage] Exit");
		return false;
	}

	/**
	 * Encodes the pending samples into the current page and appends the result to stfData; returns
	 * true only if the encoder is open, otherwise the samples stay pending.
	 */
	public boolean UpdatePage() {
		boolean result = false;
		int freeBytes = 0;
		byte[] pageStartTimeArray = new byte[8];
		if (stfOpen == true) {
			// The page start time goes to WriteStf as 8 little-endian bytes, lowest byte first.
			pageStartTimeArray[7] = (byte) ((pageStartTime >> 56) & 0xff);
			pageStartTimeArray[6] = (byte) ((pageStartTime >> 48) & 0xff);
			pageStartTimeArray[5] = (byte) ((pageStartTime >> 40) & 0xff);
			pageStartTimeArray[4] = (byte) ((pageStartTime >> 32) & 0xff);
			pageStartTimeArray[3] = (byte) ((pageStartTime >> 24) & 0xff);
			pageStartTimeArray[2] = (byte) ((pageStartTime >> 16) & 0xff);
			pageStartTimeArray[1] = (byte) ((pageStartTime >> 8) & 0xff);
			pageStartTimeArray[0] = (byte) (pageStartTime & 0xff);

			// WriteStf receives the raw 17-byte slots and their count; GetStf then returns the
			// encoded bytes, which are copied into stfData.
			WriteStf(strokeBuffer, strokeCount, pageStartTimeArray);
			byte[] stfout = GetStf();

			if (stfData == null) {
				stfData = growArray(stfData, stfout.length);
				System.arraycopy(stfout, 0, stfData, 0, stfout.length);
				resetStrokes();
			} else {
				// Appending builds a larger array and copies both parts: 120 existing and 40 new
				// bytes give a 160-byte array with the new bytes at offset 120.
				byte[] tmparray = growArray(stfData, stfout.length);
				System.arraycopy(stfData, 0, tmparray, 0, stfData.length);
				freeBytes = stfData.length;
				stfData = tmparray;
				System.arraycopy(stfout, 0, stfData, freeBytes, stfout.length);
				resetStrokes();
			}
			// The samples were reset just above, so this call cannot re-enter UpdatePage; it only
			// switches page if the latest sample's address differs from the current page.
			CheckChangedPage(pgc_g_lastest_pageaddr);
			result = true;
		}
		return result;
	}


	/**
	 * Returns true also when no file was open; the reference is cleared only when close succeeds.
	 */
	private boolean closeOutput() {
		boolean result = false;
		try {
			if (outputFile != null) {
				outputFile.close();
			}
			outputFile = null;
			result = true;
		} catch (IOException ioe) {
			result = false;
		}
		return result;
	}

	/**
	 * Any existing file is deleted first because mode rw does not truncate, so bytes from a longer
	 * earlier file would otherwise remain past the new data.
	 */
	private boolean openOutput(String filename) {
		boolean ret = false;
		File fl = new File(filename);
		fl.delete();

		try {
			outputFile = new RandomAccessFile(filename, "rw");
			ret = true;
		} catch (FileNotFoundException err) {
			Log.d("TOM", "FILE : Error ......................pgc_g_outputhanle = null");
			outputFile = null;
		}
		return ret;
	}

	/**
	 * Writes at the current file position; returns true when no file is open, so true does not
	 * mean data was written.
	 */
	private boolean writeBytes(byte[] inputdata) {
		boolean ret = true;
		if (outputFile != null) {
			try {
				outputFile.write(inputdata);
			} catch (IOException e) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Builds the fixed 73-byte pen record, with bytes 3 to 10 replaced by penID big-endian; the
	 * record ends in a fixed ASCII text.
	 */
	private boolean writePenIdRecord(long penID) {
		boolean ret = true;
		byte[] header = new byte[73];

		header[0] = 0x00;
		header[1] = 0x00;
		header[2] = 0x05;
		header[3] = 0x00;
		header[4] = 0x00;
		header[5] = 0x01;
		header[6] = (byte) 0xbe;
		header[7] = 0x00;
		header[8] = 0x02;
		header[9] = (byte) 0xb7;
		header[10] = 0x72;
		header[11] = 0x00;
		header[12] = 0x01;
		header[13] = 0x03;
		header[14] = 0x00;
		header[15] = 0x00;
		header[16] = 0x00;
		header[17] = 0x1F;
		header[18] = 0x05;
		header[19] = 0x00;
		header[20] = 0x00;
		header[21] = 0x00;
		header[22] = 0x00;
		header[23] = 0x00;
		header[24] = 0x00;
		header[25] = 0x00;
		header[26] = 0x00;
		header[27] = 0x00;
		header[28] = 0x21;
		header[29] = 0x05;
		header[30] = 0x00;
		header[31] = 0x00;
		header[32] = 0x00;
		header[33] = 0x00;
		header[34] = 0x00;
		header[35] = 0x00;
		header[36] = 0x00;
		header[37] = 0x00;
		header[38] = 0x00;
		header[39] = 0x22;
		header[40] = 0x03;
		header[41] = 0x01;
		header[42] = 0x01;
		header[43] = 0x00;
		header[44] = 0x24;
		header[45] = 0x06;
		header[46] = 0x00;
		header[47] = 0x19;
		header[48] = 0x2f;
		header[49] = (byte) 'P';
		header[50] = (byte) 'e';
		header[51] = (byte) 'n';
		header[52] = (byte) ' ';
		header[53] = (byte) 'G';
		header[54] = (byte) 'e';
		header[55] = (byte) 'n';
		header[56] = (byte) 'e';
		header[57] = (byte) 'r';
		header[58] = (byte) 'a';
		header[59] = (byte) 't';
		header[60] = (byte) 'i';
		header[61] = (byte) 'o';
		header[62] = (byte) 'n';
		header[63] = (byte) 's';
		header[64] = (byte) '/';
		header[65] = (byte) 'A';
		header[66] = (byte) 'D';
		header[67] = (byte) 'P';
		header[68] = (byte) '-';
		header[69] = (byte) '6';
		header[70] = (byte) '0';
		header[71] = (byte) '1';
		header[72] = (byte) '/';

		if (outputFile != null) {
			header[3] = (byte) ((penID >> 56) & 0xff);
			header[4] = (byte) ((penID >> 48) & 0xff);
			header[5] = (byte) ((penID >> 40) & 0xff);
			header[6] = (byte) ((penID >> 32) & 0xff);
			header[7] = (byte) ((penID >> 24) & 0xff);
			header[8] = (byte) ((penID >> 16) & 0xff);
			header[9] = (byte) ((penID >> 8) & 0xff);
			header[10] = (byte) ((penID >> 0) & 0xff);
			try {
				outputFile.write(header);
			} catch (IOException e) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Writes the single 0x80 byte that terminates a page's encoded data; failures are only logged.
	 */
	private void writeEndOfStream() {
		byte[] EOSbyte = new byte[1];
		EOSbyte[0] = (byte) 0x80;

		if (outputFile != null) {
			try {
				outputFile.write(EOSbyte);
				Log.d("TOM", "pgc_internal_write_EOS");
			} catch (IOException e) {
				Log.d("TOM", "Error : pgc_internal_write_EOS");
				e.printStackTrace();

			}
		}
	}

	/**
	 * Bytes 0-7 hold the page address and bytes 8-11 the section length, both big-endian, and
	 * bytes 12-14 stay 0; a length of 501 becomes 00 00 01 F5.
	 */
	private boolean writePageHeader(long ullPageAddress, int sectionlen) {
		boolean ret = true;
		byte[] header = new byte[15];
		header[1] = 0x06;
		header[4] = 0x01;
		header[5] = 0x02;
		header[6] = (byte) 0xe0;
		header[7] = 0x09;
		header[10] = 0x74;
		header[11] = 0x23;

		if (outputFile != null) {
			header[0] = (byte) ((ullPageAddress >> 56) & 0xff);
			header[1] = (byte) ((ullPageAddress >> 48) & 0xff);
			header[2] = (byte) ((ullPageAddress >> 40) & 0xff);
			header[3] = (byte) ((ullPageAddress >> 32) & 0xff);
			header[4] = (byte) ((ullPageAddress >> 24) & 0xff);
			header[5] = (byte) ((ullPageAddress >> 16) & 0xff);
			header[6] = (byte) ((ullPageAddress >> 8) & 0xff);
			header[7] = (byte) ((ullPageAddress >> 0) & 0xff);
			header[8] = (byte) ((sectionlen >> 24) & 0xff);
			header[9] = (byte) ((sectionlen >> 16) & 0xff);
			header[10] = (byte) ((sectionlen >> 8) & 0xff);
			header[11] = (byte) ((sectionlen >> 0) & 0xff);
			try {
				outputFile.write(header);
			} catch (IOException e) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Writes the 26-byte file header at offset 0 with bytes 22-23 holding the low 16 bits of the
	 * page count big-endian, so 3 pages give 00 03. The seek leaves the file position at 26, so
	 * after the first-page call the page data follows the header; returns false when no file is
	 * open.
	 */
	private boolean writeGlobalHeader(int totalpages) {
		boolean ret = true;
		byte[] header = new byte[26];
		header[0] = 0x01;
		header[1] = 0x00;
		header[2] = 0x00;
		header[3] = 0x18;
		header[4] = (byte) 0xff;
		header[5] = (byte) 0xff;
		header[6] = (byte) 0xff;
		header[7] = (byte) 0xff;
		header[8] = (byte) 0xff;
		header[9] = (byte) 0xff;
		header[10] = (byte) 0xff;
		header[11] = (byte) 0xff;
		header[12] = 0x00;
		header[13] = 0x00;
		header[14] = 0x00;
		header[15] = 0x0F;
		header[16] = 0x00;
		header[17] = 0x02;
		header[18] = 0x00;
		header[19] = 0x02;
		header[20] = 0x00;
		header[21] = 0x01;
		header[22] = 0x00;
		header[23] = 0x01;
		header[24] = 0x00;
		header[25] = 0x06;
		if (outputFile != null) {
			Log.d(TAG,
					"[SDK_601]pgc_internal_write_pgc_header] pgc_g_outputhanle != null : true");
			header[22] = (byte) ((totalpages >> 8) & 0xff);
			header[23] = (byte) ((totalpages >> 0) & 0xff);
			try {
				outputFile.seek(0);
				outputFile.write(header);
				Log.d(TAG,
						"[SDK_601]pgc_internal_write_pgc_header] pgc_g_outputhanle != null : exit");
			} catch (IOException e) {
				Log.d(TAG,
						"[SDK_601]pgc_internal_write_pgc_header] IOException :"
								+ e.toString());
				ret = false;
			}

		} else {
			Log.d(TAG,
					"[SDK_601]pgc_internal_write_pgc_header] pgc_g_outputhanle != null : false");
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns a new zero-filled array increment bytes longer than array, or increment bytes long
	 * for null; contents are not copied, so callers copy them.
	 */
	private byte[] growArray(byte[] array, int increment) {
		byte[] ret;

		if (array != null) {
			ret = new byte[array.length + increment];
		} else {
			ret = allocateBytes(increment, 0);
		}
		return ret;
	}

	private byte[] allocateBytes(int length, int extra) {
		byte[] ret = new byte[length + extra];
		return ret;
	}

	/**
	 * Like growArray but by one 17-byte sample slot; contents are not copied.
	 */
	private byte[] growStrokeBuffer(byte[] buff) {
		byte[] ret;
		if (buff != null) {
			ret = new byte[buff.length + strokeSize];
		} else {
			ret = allocateBytes(strokeSize, 0);
		}
		return ret;
	}

	/**
	 * Byte offset of a sample slot; slot 3 starts at 51.
	 */
	private int strokeOffset(int count) {
		return strokeSize * count;
	}

	/**
	 * Drops the pending samples; called once they are encoded or their page has been written.
	 */
	private void resetStrokes() {
		strokeCount = 0;
		strokeBuffer = null;
	}

	/**
	 * Callers treat a return of 0 as the encoder being open.
	 */
	public native int OpenStf();

	public native int CloseStf();

	/**
	 * Declared synchronized, so calls lock on this instance.
	 */
	public native synchronized int WriteStf(byte[] sdata, int icount,
			byte[] timestamp);

	public native byte[] GetStf();

	public native synchronized long GetStfSize();

	/**
	 * Unlike CheckChangedPage, this ignores OpenStf's result and leaves stfOpen unchanged.
	 */
	private void startStf() {
		Log.d("TOM", "PGC : OpenStf  =======================================");
		OpenStf(); /** STF 파일을 생성을 위해서  OpenStf() 함수를 호출해야 한다.  */
	}
	/**
	 * Writes a one-page file to a fixed path in one pass: header, page header, stfData, then a
	 * trailer that starts with a 0x80 byte followed by the pen record. stfData must not be null,
	 * and IOExceptions are dropped without notice.
	 */
	private void saveStfToFile() {
		
		byte[] pgc_header = new byte[26]; // 26-byte PGC file header
		pgc_header[0] = 0x01; 
		pgc_header[1] = 0x00;
		pgc_header[2] = 0x00;
		pgc_header[3] = 0x18;
		pgc_header[4] = (byte)0xff;
		pgc_header[5] = (byte)0xff;
		pgc_header[6] = (byte)0xff;
		pgc_header[7] = (byte)0xff;
		pgc_header[8] = (byte)0xff;
		pgc_header[9] = (byte)0xff;
		pgc_header[10] = (byte)0xff;
		pgc_header[11] = (byte)0xff; 
		pgc_header[12] = 0x00;
		pgc_header[13] = 0x00;
		pgc_header[14] = 0x00;
		pgc_header[15] = 0x0F;
		pgc_header[16] = 0x00;
		pgc_header[17] = 0x02;
		pgc_header[18] = 0x00;
		pgc_header[19] = 0x02;
		pgc_header[20] = 0x00;
		pgc_header[21] = 0x01;
		pgc_header[22] = 0x00;
		pgc_header[23] = 0x01;
		pgc_header[24] = 0x00;
		pgc_header[25] = 0x06;
		
		byte[] pgc_page_header = new byte[15];
		// The page address bytes 0-7 keep fixed values here; only the length at bytes 8-11 is
		// filled in below.
		pgc_page_header[0] = (byte)0x00;
		pgc_page_header[1] = (byte)0x06;
		pgc_page_header[2] = (byte)0x00;
		pgc_page_header[3] = (byte)0x00;
		pgc_page_header[4] = (byte)0x01;
		pgc_page_header[5] = (byte)0x02;
		pgc_page_header[6] = (byte)0xe0;
		pgc_page_header[7] = (byte)0x09;
		pgc_page_header[8] = (byte)0x00;
		pgc_page_header[9] = (byte)0x00;
		pgc_page_header[10] = (byte)0x74;
		pgc_page_header[11] = (byte)0x23;
		pgc_page_header[12] = (byte)0x00;
		pgc_page_header[13] = (byte)0x00;
		pgc_page_header[14] = (byte)0x00;
		
		byte[] pgc_first_pen_id = new byte[74];
		pgc_first_pen_id[0] = (byte)0x80; //EOS(End Of Stream)
		pgc_first_pen_id[1] = (byte)0x00;
		pgc_first_pen_id[2] = (byte)0x00;
		pgc_first_pen_id[3] = (byte)0x05;
		// Unlike writePenIdRecord, the pen bytes 4 to 11 keep their fixed values.
		pgc_first_pen_id[4] = (byte)0x00;
		pgc_first_pen_id[5] = (byte)0x00;
		pgc_first_pen_id[6] = (byte)0x01;
		pgc_first_pen_id[7] = (byte)0xbe;
		pgc_first_pen_id[8] = (byte)0x00;
		pgc_first_pen_id[9] = (byte)0x02;
		pgc_first_pen_id[10] = (byte)0xb7;
		pgc_first_pen_id[11] = (byte)0x72;
		pgc_first_pen_id[12] = (byte)0x00;
		pgc_first_pen_id[13] = (byte)0x01;
		pgc_first_pen_id[14] = (byte)0x03;
		pgc_first_pen_id[15] = (byte)0x00;
		pgc_first_pen_id[16] = (byte)0x00;
		pgc_first_pen_id[17] = (byte)0x00;
		pgc_first_pen_id[18] = (byte)0x1F;
		pgc_first_pen_id[19] = (byte)0x05;
		pgc_first_pen_id[20] = (byte)0x00;
		pgc_first_pen_id[21] = (byte)0x00;
		pgc_first_pen_id[22] = (byte)0x00;
		pgc_first_pen_id[23] = (byte)0x00;
		pgc_first_pen_id[24] = (byte)0x00;
		pgc_first_pen_id[25] = (byte)0x00;
		pgc_first_pen_id[26] = (byte)0x00;
		pgc_first_pen_id[27] = (byte)0x00;
		pgc_first_pen_id[28] = (byte)0x00;
		pgc_first_pen_id[29] = (byte)0x21;
		pgc_first_pen_id[30] = (byte)0x05;
		pgc_first_pen_id[31] = (byte)0x00;
		pgc_first_pen_id[32] = (byte)0x00;
		pgc_first_pen_id[33] = (byte)0x00;
		pgc_first_pen_id[34] = (byte)0x00;
		pgc_first_pen_id[35] = (byte)0x00;
		pgc_first_pen_id[36] = (byte)0x00;
		pgc_first_pen_id[37] = (byte)0x00;
		pgc_first_pen_id[38] = (byte)0x00;
		pgc_first_pen_id[39] = (byte)0x00;
		pgc_first_pen_id[40] = (byte)0x22;
		pgc_first_pen_id[41] = (byte)0x03;
		pgc_first_pen_id[42] = (byte)0x01;
		pgc_first_pen_id[43] = (byte)0x01;
		pgc_first_pen_id[44] = (byte)0x00;
		pgc_first_pen_id[45] = (byte)0x24;
		pgc_first_pen_id[46] = (byte)0x06;
		pgc_first_pen_id[47] = (byte)0x00;
		pgc_first_pen_id[48] = (byte)0x19;
		pgc_first_pen_id[49] = (byte)0x2F;
		pgc_first_pen_id[50] = (byte)0x50;
		pgc_first_pen_id[51] = (byte)0x65;
		pgc_first_pen_id[52] = (byte)0x6E;
		pgc_first_pen_id[53] = (byte)0x20;
		pgc_first_pen_id[54] = (byte)0x47;
		pgc_first_pen_id[55] = (byte)0x65;
		pgc_first_pen_id[56] = (byte)0x6E;
		pgc_first_pen_id[57] = (byte)0x65;
		pgc_first_pen_id[58] = (byte)0x72;
		pgc_first_pen_id[59] = (byte)0x61;
		pgc_first_pen_id[60] = (byte)0x74;
		pgc_first_pen_id[61] = (byte)0x69;
		pgc_first_pen_id[62] = (byte)0x6F;
		pgc_first_pen_id[63] = (byte)0x6E;
		pgc_first_pen_id[64] = (byte)0x73;
		pgc_first_pen_id[65] = (byte)0x2F;
		pgc_first_pen_id[66] = (byte)0x41;
		pgc_first_pen_id[67] = (byte)0x44;
		pgc_first_pen_id[68] = (byte)0x50;
		pgc_first_pen_id[69] = (byte)0x2D;
		pgc_first_pen_id[70] = (byte)0x36;
		pgc_first_pen_id[71] = (byte)0x30;
		pgc_first_pen_id[72] = (byte)0x31;
		pgc_first_pen_id[73] = (byte)0x2F;
		 

		String path = "/sdcard/";
		String filename = "testout.pgc";
		File pgc_file = new File(path + filename);
		FileOutputStream to = null;

		int stfsize = stfData.length;
		
		byte[] stfsizebyte = new byte[4]; 			
		
		// The size is stored big-endian, so 501 bytes become 00 00 01 F5.
		stfsizebyte[0] = (byte)((stfsize >> 24) & 0xff);
		stfsizebyte[1] = (byte)((stfsize >> 16) & 0xff);
		stfsizebyte[2] = (byte)((stfsize >> 8) & 0xff);
		stfsizebyte[3] = (byte)((stfsize >> 0) & 0xff);
 
		try {
			// FileOutputStream creates or truncates the file, so no delete is needed first.
			to = new FileOutputStream(pgc_file);
				
			// stfsizebyte is the size of the STF data, copied into pgc_page_header from index 8.
			System.arraycopy(stfsizebyte, 0, pgc_page_header, 8, stfsizebyte.length);
			to.write(pgc_header);
			to.write(pgc_page_header);
			to.write(stfData);
			to.write(pgc_first_pen_id);

			to.close();

		} catch (IOException e) {
		}
	}
}
