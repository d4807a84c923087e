/*
 * Chooses a small set of tests that covers every requirement bit any test covers, by greedy
 * weighted set cover. Each addTest appends a test as a row of 16-bit chars in large shared chunks,
 * records the row's position and width, and counts in hist how many tests set each bit. run then
 * repeatedly picks the row whose uncovered bits weigh most, a bit being worth one over its test
 * count, and clears those bits. All tests must be added before run, since the tables run sizes
 * come from nShorts and nLines.
 */
package com.ibm.focus.reports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BitmapBasedTestSelection {
	
	// getting from one array
	private static final int CHUNK_SIZE = 50000000;
	private int nLines = 0;
	private int lastStart = 0;
	private int lastChunk = 0;
	private int nextStart = -1;
	private int nShorts = 10;
	private ArrayList<char[]> chunkList = new ArrayList<char[]>();
	private char[] chunk = null;
	/**
	 * Shared table where entry n is 1 << n; only the first 16 entries are read, each selecting one
	 * bit inside a char.
	 */
	private static int[] mask = null;
	
	private int[] hist;
	
	// mapping lines in multiple arrays
	private ArrayList<Integer> lineStart;
	private ArrayList<Integer> lineWidth;
	private ArrayList<Integer> lineChunk;
	private ArrayList<Integer> chunkToLine;
	
	public BitmapBasedTestSelection() {
		lineStart = new ArrayList<Integer>();
		lineWidth = new ArrayList<Integer>();
		lineChunk = new ArrayList<Integer>();
		chunkToLine = new ArrayList<Integer>();
		initMask();
		hist = new int[16 * nShorts];
		newChunk();
	}
	
	private static synchronized void initMask() {
		if (mask == null) {
			mask = new int[32];
			for (int n = 0, i = 1; n < 32 ; n++, i = i << 1) {
				mask[n] = i ;
			}
		}
	}

	public void addTest(List<Integer> test) {
		newLine();
		setBits(test);
	}
		
	public Collection<Integer> run() {
		int best = 0;
		int bestChunk = 0;
		char[] chunk = null, bestChunkIt = null;
		char[] uncovered = new char[nShorts] ;
		double[][] weight = new double[2 * nShorts][256];
		double[] prevCount = new double[nLines] ;
		double max, prevMax = 16.0 * nShorts * nLines + 1;
		int lineStart, prevLineStart, start0, chunk0;
		int[] bitCount = new int[65536];
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		// sentinel entry marking the end of the last line
		if (this.lineStart.size() == nLines) {
			this.lineStart.add(nextStart);
		}
		
		initTables(uncovered, weight, prevCount, bitCount);
		
		start0 = 0;
		chunk0 = 0;
		do {
			max = 0.0;
			chunk = chunkList.get(chunk0);
			prevLineStart = this.lineStart.get(start0);
			for (int i = start0, k = chunk0; i < nLines; i++) {
				lineStart = this.lineStart.get(i);
				// Rows never straddle chunks and each new chunk restarts at offset 0, so a drop in
				// start offset means the scan has entered the next chunk.
				if (lineStart < prevLineStart) chunk = chunkList.get(++k);
				prevLineStart = lineStart;
				// prevCount holds each row's last computed score, and scores only fall as bits get
				// covered, so a row whose old score cannot beat max is skipped without rescoring.
				if (prevCount[i] > max) {
					double localCount = 0.0;
					int imax = lineWidth.get(i);
					for (int j = 0; j < imax; j++) {
						int c = (int)chunk[lineStart + j] & (int)uncovered[j];
						localCount += weight[2 * j][c & 0xff] + 
								weight[2 * j + 1][(c & 0xff00) >> 8];
					}
					prevCount[i] = localCount;
					if (localCount > max) {
						// Every row before the first one scoring above zero scored zero and can
						// never rise, so the next round starts its scan here.
						if (max == 0.0) {
							start0 = i;
							chunk0 = k;
						}
						max = localCount;
						best = i;
						bestChunk = k;
						if (max >= prevMax) break;
					}
				}
			}
			// No row adds any uncovered weight, so selection ends; result lists row numbers in the
			// order they were chosen.
			if (max == 0.0) break;
			result.add(best);
			
			bestChunkIt = chunkList.get(bestChunk);
			for (int i = 0; i < lineWidth.get(best); i++) {
				uncovered[i] &= ~bestChunkIt[this.lineStart.get(best) + i];
			}
			// Zeroing its bound keeps the chosen row from being scored again.
			prevCount[best] = 0;
			prevMax = max;
		} while (true);
		return result;
	}

	private void initTables(char[] uncovered, double[][] weight, double[] prevCount, int[] bitCount) {
		for (int i = 0; i < 2 * nShorts; i++)
			for (int j = 0; j < 256; j++) {
				for (int n = 0, k = 1; n < 8; n++,k = k << 1) {
					// The weight of byte value j at byte i sums 1/hist over its set bits: with
					// bits 0 and 2 set, covered by 4 and 1 tests, the weight is 0.25 + 1 = 1.25.
					if (((j & k) > 0) && hist[8 * i + n] > 0) {
						int count = hist[8 * i + n];
						weight[i][j] += 1.0 / count;
					}
				}
			}
		for (int i = 0; i < 65536; i++) {
			int n = 0;
			for (int j = 1; j < 65536; j = j << 1) {
				n += (i & j) != 0 ? 1 : 0;
			}
			bitCount[i] = n;
		}
		
		// prevCount is used as an upper bound for the count of unchosen items, so its initial value should be high enough
		for (int i = 0; i < nLines; i++) {
			prevCount[i] = 16.0 * nShorts * nLines + 1;
		}
		for (int j = 0; j < nShorts; j++) uncovered[j] = (char)0xffff;
	}
	
	private void newLine() {
		nLines++;
		lineWidth.add(nextStart);
		lastStart = nextStart;
		lineStart.add(lastStart);
		lineChunk.add(lastChunk);
	}

	private void setBits(List<Integer> bitIndex) {
		int maxIndex = 0;
		for (int index: bitIndex) {
			if (index > maxIndex) maxIndex = index;
		}
		
		int byteIndex = maxIndex >> 4;
		
		if (byteIndex >= nShorts) {
			nShorts = byteIndex + 1;
		}
		
		int updatePlace = lastStart + byteIndex;
		
		// A row that would run past the chunk end moves to offset 0 of a fresh chunk, so its
		// recorded start and chunk index are rewritten.
		if (updatePlace >= chunk.length) {
			char[] prevChunk = chunk;
			int prevStart = lastStart;
			newChunk();
			this.lineStart.set(nLines - 1, 0);
			this.lineChunk.set(nLines - 1, lastChunk);
			System.arraycopy(prevChunk, prevStart, chunk, 0, chunk.length - prevStart);

			for (int k = prevStart; k < chunk.length; k++) prevChunk[k] = 0; 
			updatePlace = byteIndex;
		}
		if (updatePlace >= nextStart) {
			nextStart = updatePlace + 1;
			this.lineWidth.set(nLines - 1, nextStart - lastStart);
		}
		// For example, maxIndex 200 gives char 12, nShorts 13 and 208 counters needed, so hist
		// grows from 160 to 400 entries.
		if (nShorts * 16 > hist.length) {
			int[] newHist = new int[2 * maxIndex];
			System.arraycopy(hist, 0, newHist, 0, hist.length);
			hist = newHist; 
		}
		
		for (int index: bitIndex) {
			chunk[lastStart + (index >> 4)] |= mask[index & 0xf];
			hist[index]++;
		}
	}
	
	private char[] newChunk() {
		chunk = new char[CHUNK_SIZE];
		lastChunk = chunkList.size();
		chunkList.add(chunk);
		chunkToLine.add(nLines);
		lastStart = 0;
		nextStart = 0;
		return (chunk);
	}
}
