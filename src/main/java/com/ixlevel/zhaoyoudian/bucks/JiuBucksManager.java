/*
 * Listens through the microphone for a tone-coded signal and, separately, polls the server until
 * the current account reports as activated. startCheckKuDianInfoProcess runs runCheckKuDian on a
 * worker thread, which fills a sample buffer and hands it to decodeData. decodeData uses
 * checkBitInfo, a windowed FFT with peak tests near three target bins, to find two sync bits and
 * then read 16 data bits and 4 check bits. A decoded 16-bit code is posted to the handler given to
 * setHanlder. The verification side posts delayed requests through NetWorkManager, handles replies
 * in onGetResult, and updates the shared Person instance, retrying up to CheckTime times.
 */
package com.ixlevel.zhaoyoudian.bucks;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.network.NetWorkListener;
import com.ixlevel.zhaoyoudian.network.NetWorkManager;
import com.ixlevel.zhaoyoudian.ui.AbstractLBSActivity;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

/**
 * 借助于麦克风采集声波信号并解码
 * 
 */
public class JiuBucksManager implements NetWorkListener {
	private static final MyLogger logger = MyLogger.getLogger("IxleVelBucksManager");
	/**
	 * Created by the first getInstance call; the NetWorkManager passed to any later call is
	 * ignored.
	 */
	private static JiuBucksManager mBucker = null;
	AbstractLBSActivity mContext = null;
	Thread mCheckKudianThread = null;
	protected NetWorkManager mNetWorker = null;
	/**
	 * Read by the worker loop on each pass, so clearing it ends decoding after the current read
	 * returns.
	 */
	private volatile boolean checkkudian = false;
	/**
	 * Built in a field initializer, so it binds to the Looper of the thread that first calls
	 * getInstance, and the delayed verification requests run on that thread.
	 */
	private Handler mCheckActiveHandler = new Handler();
	public final static int CHECK_KUDIAN_TIME = 30000;
	private Handler mKuDianHandler = null;
	/**
	 * Static, so the 48000 switch in the constructor changes it for every user of this class.
	 */
	public static int SAMPLE_RATE = 44100;
	public static int FRAME_BIT_COUNT = 16;
	public static int SYNC_BIT_COUNT = 2;
	public int JiaoYan_BIT_COUNT = 4;
	public static int RESULT_WEI = 2;
	/**
	 * At 44100 Hz this is 441 samples, so each bit lasts 10 ms.
	 */
	int bit_sample_count = SAMPLE_RATE / 100;
	/**
	 * 441 * (4 + 16 + 2) * 2 = 19404 samples, twice one 22-bit frame, so a frame whose sync starts
	 * late in the buffer still has room for the bits after it.
	 */
	int read_count = bit_sample_count * (JiaoYan_BIT_COUNT + FRAME_BIT_COUNT + SYNC_BIT_COUNT) * 2;
	short[] buffer;
	public static final double DOUBLE_PI = 2.0 * Math.PI;
	public static final byte CheckTime = 3;
	private AudioRecord mAudioInput = null;
	boolean bHasFoundStart = false;
	public static final int CHECK_SPAN = 15000;
	public static final int SYNC_SIGNAL_FREQUENCY = 17072;
	public static final int BIT_0_SIGNAL_FREQUENCY = 17555;
	public static final int BIT_1_SIGNAL_FREQUENCY = 18072;
	/**
	 * Holds the stronger of the two sync energies; -1.0 means no sync pair was found.
	 */
	FreEng frequencyEnergy = new FreEng(-1.0);
	FreEng frequencyEnergy1 = new FreEng(0.0);
	FreEng frequencyEnergy2 = new FreEng(0.0);
	/**
	 * FFT size in complex points; data stores them interleaved as real and imaginary, so only its
	 * first 2048 slots are used.
	 */
	private int mFFTBase = 1024;
	double[] data = new double[4096];
	/**
	 * Magnitudes of the lower 512 bins, the only ones the peak tests read.
	 */
	double[] result = new double[mFFTBase / 2];

	/**
	 * Bin indices of the three tones, set in init from the sample rate chosen at construction.
	 */
	private int posOf17;
	private int posOf175;
	private int posOf18;

	/**
	 * Counts verification requests sent since startCheckVerifyProcess.
	 */
	private byte mChecks = 0;

	private JiuBucksManager(NetWorkManager nw) {
		mNetWorker = nw;

		// On this one model and SDK the rate becomes 48000, giving 480 samples per bit and a
		// 21120-sample buffer.
		if ("X10i".equals(android.os.Build.MODEL) && "7".equals(android.os.Build.VERSION.SDK)) {
			logger.v("set frequence to 48000==================");
			SAMPLE_RATE = 48000;
			bit_sample_count = SAMPLE_RATE / 100;
			read_count = bit_sample_count * (JiaoYan_BIT_COUNT + FRAME_BIT_COUNT + SYNC_BIT_COUNT) * 2;
		}
		init();
	}

	/**
	 * Mutable holder that lets checkBitInfo and tolerant_local_large hand back an energy alongside
	 * their return value.
	 */
	static class FreEng {
		double fre;

		public FreEng(double f) {
			fre = f;
		}
	}

	enum BIT_TYPE {
		SYNC_SIGNAL_BIT,
		BIT_1_SIGNAL_BIT,
		BIT_0_SIGNAL_BIT,
		NONE_SIGNAL_BIT,
	}

	/**
	 * 单例模式，获取实例
	 */
	public static JiuBucksManager getInstance(NetWorkManager nw) {
		// The null check is not synchronized, so the first call should come from a single thread.
		if (mBucker == null) {
			mBucker = new JiuBucksManager(nw);
		}
		return mBucker;
	}

	/**
	 * The verification requests and the broadcasts in onCheckActiveFinished use this context, so
	 * it must be set before startCheckVerifyProcess.
	 */
	public void setContext(AbstractLBSActivity context) {
		mContext = context;
	}

	private void init() {
		// The recorder gets the platform's minimum buffer size, while reads go into the much
		// larger buffer array.
		int iMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufferSize);
		buffer = new short[read_count];
		posOf17 = getFrePosition(SYNC_SIGNAL_FREQUENCY, SAMPLE_RATE, mFFTBase);
		posOf175 = getFrePosition(BIT_0_SIGNAL_FREQUENCY, SAMPLE_RATE, mFFTBase);
		posOf18 = getFrePosition(BIT_1_SIGNAL_FREQUENCY, SAMPLE_RATE, mFFTBase);
	}

	/**
	 * Receives MSG_FIND_KUDIAN_OK with the code under "kudian_code"; it must be set before a
	 * signal decodes.
	 */
	public void setHanlder(Handler h) {
		mKuDianHandler = h;
	}

	/**
	 * Counts halvings down to 1, giving log2 for a power of two, for example 10 for 1024.
	 */
	public static int getMuti(int nTemp) {
		int nResult = 0;
		int nTempOne = nTemp;
		while (nTempOne != 1) {
			nTempOne = nTempOne / 2;
			nResult++;
		}
		return nResult;
	}

	/**
	 * Rounds frequency / sampleRate * fftSize to the nearest bin, for example 17072 / 44100 * 1024
	 * = 396.41 gives 396 and 17555 gives 407.63, rounded to 408.
	 */
	public static int getFrePosition(int frequenceRate, int dataLength, int mFFTBase) {
		double d = (double) frequenceRate / (double) dataLength;
		double nFrequence = (double) mFFTBase * d;
		int nResult = (int) nFrequence;
		double dFre = nFrequence - nResult;
		if (dFre < 0.5) {
			return nResult;
		}
		return nResult + 1;
	}

	public void startCheckKuDianInfoProcess() {
		// A second start while decoding is running does nothing.
		if (checkkudian)
			return;
		checkkudian = true;
		if (mCheckKudianThread != null)
			mCheckKudianThread.interrupt();
		mCheckKudianThread = new Thread() {
			@Override
			public void run() {
				logger.v("begin check kudian");
				runCheckKuDian();
			}
		};
		mCheckKudianThread.start();
	}

	public void stopCheckKuDianInfoProcess() {
		// Clearing the flag ends the worker loop; the released recorder is recreated by the next
		// runCheckKuDian.
		checkkudian = false;
		if (mAudioInput != null) {
			logger.v("stopCheckKuDianInfoProcess ");
			mAudioInput.stop();
			mAudioInput.release();
			mAudioInput = null;
		}
	}

	public boolean isCheckingKudian() {
		return this.checkkudian;
	}

	private void runCheckKuDian() {
		byte[] result = new byte[3];
		// Needed after stopCheckKuDianInfoProcess, which releases and nulls the recorder.
		if (mAudioInput == null) {
			int iMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			mAudioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, iMinBufferSize);
		}

		// If the recorder cannot initialize, the flag is cleared so a later start can try again.
		if (mAudioInput.getState() != AudioRecord.STATE_INITIALIZED) {
			checkkudian = false;
			return;
		}

		// Samples are read in chunks of at most 2048 until the buffer holds read_count samples.
		int blockSize = 2048;
		try {
			mAudioInput.startRecording();
			int remainingRead = blockSize;
			int start = 0;
			while (checkkudian) {
				int decodeSize = mAudioInput.read(buffer, start, remainingRead);
				start += decodeSize;

				int dif = read_count - start;
				// Once the buffer is full, the counters are reset so the next pass refills it from
				// index 0, whatever the decode outcome.
				if (dif == 0) {
					logger.v("record all the data  = " + start);
					start = 0;
					remainingRead = blockSize;
					bHasFoundStart = false;
					boolean bRet = decodeData(buffer, read_count, result);
					if (bRet == false) {
						logger.v("can not detect data");
						continue;
					}
					logger.v("get detect data!!!!!!!!!!!!!!!!!!!!!!!");
					// 检测到了穿过来的数据，直接返回，并停止检测
					String strFinal = "";
					// Only the first two bytes are turned into bits; the third holds the check
					// nibble and is left out.
					for (int i = 0; i < result.length - 1; i++) {
						String str = "";
						int bit = 0;
						for (int jj = 7; jj >= 0; jj--) {
							bit = (result[i] >> jj) & 0x01;
							if (1 == bit) {
								strFinal = strFinal + "1";
							} else if (0 == bit) {
								strFinal = strFinal + "0";
							}
						}
						logger.v("result i  " + i + " " + result[i] + "\t" + str);
					}
					Message m = mKuDianHandler.obtainMessage(Constants.MSG_FIND_KUDIAN_OK);
					Bundle data = new Bundle();
					// For bytes 0x01 and 0x03 the string is 0000000100000011, which parses to 259.
					int iCode = Integer.parseInt(strFinal, 2);
					data.putString("kudian_code", String.valueOf(iCode));
					m.setData(data);
					mKuDianHandler.sendMessage(m);
					// Decoding ends after the first valid code.
					this.checkkudian = false;
					break;
				} else if (dif > blockSize) {
					remainingRead = blockSize;
				} else {
					remainingRead = dif;
				}
				if (AudioRecord.ERROR_INVALID_OPERATION == decodeSize) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				} else if (AudioRecord.ERROR_BAD_VALUE == decodeSize) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
				} else if (AudioRecord.ERROR_INVALID_OPERATION == decodeSize) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when two sync windows are found and the 20 following windows all hold a 0
	 * or 1 tone. The sum of pResult must also be nonzero, and the count of ones in the 16 data
	 * bits must equal the top nibble of pResult[2].
	 */
	boolean decodeData(short[] pData, int dataLength, byte[] pResult) {
		int i = 0;
		int start = 0;
		int pFind = 0;
		int bit1_number = 0;
		int result2 = 0;
		// bHasFoundStart is shared with checkBitInfo, which reports sync bits only while it is
		// false.
		bHasFoundStart = false;
		frequencyEnergy.fre = -1.0;
		frequencyEnergy1.fre = 0.0;
		frequencyEnergy2.fre = 0.0;
		short[] p = pData;
		// Tries at most 24 bit-length windows, stepping one bit on a miss and two when only the
		// first window of a pair is sync.
		for (i = 0; i < FRAME_BIT_COUNT + SYNC_BIT_COUNT + JiaoYan_BIT_COUNT + 2; i++) {
			BIT_TYPE bit_type = checkBitInfo(p, bit_sample_count, frequencyEnergy1, start);
			if (bit_type == BIT_TYPE.SYNC_SIGNAL_BIT) {
				BIT_TYPE nextBit = checkBitInfo(p, bit_sample_count, frequencyEnergy2, start + bit_sample_count);
				if (nextBit == BIT_TYPE.SYNC_SIGNAL_BIT) {
					logger.v("frequencyEnergy1  = " + frequencyEnergy1.fre + "  frequencyEnergy2 = "
							+ frequencyEnergy2.fre + "  i = " + i);
					pFind = start;
					logger.v(" start break  = " + start);
					frequencyEnergy.fre = frequencyEnergy1.fre > frequencyEnergy2.fre ? frequencyEnergy1.fre
							: frequencyEnergy2.fre;
					// Alignment continues from whichever of the two windows had more sync energy.
					if (frequencyEnergy2.fre > frequencyEnergy1.fre)
						start = start + bit_sample_count;
					break;
				} else {
					start += bit_sample_count * 2;
				}
			} else {
				start = start + bit_sample_count;
			}
		}
		// 尝试解析数据
		if (frequencyEnergy.fre != -1.0) {
			logger.v("found the sync frequencyEnergy = " + frequencyEnergy.fre + "  location = " + start);
			// 判定后续的位置是否正确
			if (Math.abs(frequencyEnergy1.fre - frequencyEnergy2.fre) / frequencyEnergy.fre > 0.03) {
				int nStep = bit_sample_count;
				boolean bHasWorse = false;
				// The step halves each round: 220, 110, 55, 27, 13, 6, 3, 1 samples at 44100 Hz.
				// The window moves forward while its energy stays within 3% or rises above the
				// reference, and backward after a weaker reading.
				for (i = 0; i < 8; i++) {
					FreEng pCurrent = new FreEng(0.0);
					nStep = nStep / 2;
					if (bHasWorse == true)
						start = start - nStep;
					else
						start = start + nStep;
					checkBitInfo(p, bit_sample_count, pCurrent, start);
					if (Math.abs(frequencyEnergy.fre - pCurrent.fre) / frequencyEnergy.fre < 0.03) {
						bHasWorse = false;
					} else if (pCurrent.fre > frequencyEnergy.fre) {
						bHasWorse = false;
					} else {
						bHasWorse = true;
					}
				}
				// Skips past the second sync bit to the first data bit.
				start = start + bit_sample_count;
			} else {
				// Near-equal energies mean both windows were aligned, so data starts two bits
				// after the first sync window.
				start = pFind + bit_sample_count * 2;
			}
			logger.v("after location again  start= " + start);
			bHasFoundStart = true;
		} else {
			logger.v(" 00000000000000000000000000000000000000000000000000000000  can not found the sync bit ");
			return false;
		}
		if (bHasFoundStart) {
			for (i = 0; i < pResult.length; i++)
				pResult[i] = 0;
			logger.v("begin check the info bit");
			// 连续读取，解析后续串
			for (i = 0; i < FRAME_BIT_COUNT + JiaoYan_BIT_COUNT; i++) {
				BIT_TYPE bit_type = checkBitInfo(p, bit_sample_count, frequencyEnergy1, start);
				if (bit_type == BIT_TYPE.BIT_0_SIGNAL_BIT || bit_type == BIT_TYPE.BIT_1_SIGNAL_BIT) {
					if (bit_type == BIT_TYPE.BIT_1_SIGNAL_BIT) {
						// Bits are packed most significant first, so bits 16 to 19 land in the top
						// nibble of pResult[2].
						pResult[i / 8] |= (1 << (7 - i % 8));
						// Only the 16 data bits are counted; the 4 check bits are not.
						if (i < FRAME_BIT_COUNT)
							bit1_number++;
					}
				} else {
					logger.v(" 111111111111111111111111111111111111111111111111111111111 can not find info bit   i = " + i);
					return false;
				}
				start = start + bit_sample_count;
			}
			// 打印解析结果
			String str = "";
			for (i = 0; i < pResult.length; i++) {
				str = "";
				int bit = 0;
				for (int jj = 7; jj >= 0; jj--) {
					bit = (pResult[i] >> jj) & 0x01;
					if (1 == bit) {
						str += "1";
					} else if (0 == bit) {
						str += "0";
					}
				}
				logger.v("result i  " + i + " " + pResult[i] + '\t' + str);
			}
			int result = 0;
			for (i = 0; i < pResult.length; i++)
				result += pResult[i];
			if (result == 0)
				return false;
			// The mask drops any sign bits, leaving the check nibble from 0 to 15. For example,
			// data bytes 0x01 and 0x03 have three ones, so pResult[2] must start with 0011.
			result2 = (int) pResult[2] >> 4;
			result2 &= 0x0f;
			if (bit1_number == result2) {
				return true;
			} else {
				logger.v("return false 2222222222222222222222222222222222 checkbit not right bit1_number =  " + bit1_number
						+ "  reuslt[2] = " + pResult[2] + " result2 = " + result2);
			}
		}
		return false;
	}

	boolean tolerant_local_large(double[] result, int index, FreEng pFrequencyEnergy) {
		int TOLERANT_LEFT = 2;
		int TOLERANT_RIGHT = 2;
		// Reset to -1 so any peak found replaces it.
		pFrequencyEnergy.fre = -1;
		boolean bReturn = false;
		// Tests the two bins either side of the target as well. local_large reads three bins each
		// way, so bins index-5 to index+5 must exist, which holds for targets near bin 400 out of
		// 512.
		for (int m = index - TOLERANT_LEFT; m <= index + TOLERANT_RIGHT; m++) {
			boolean bRet = local_large(result, m);
			if (bRet == true) {
				if (result[m] > pFrequencyEnergy.fre)
					pFrequencyEnergy.fre = result[m];
				bReturn = true;
			}
		}
		return bReturn;
	}


	/**
	 * 
	 * 函数介绍：对一段采样数据加窗并做傅立叶变换，检测其中是否有同步位、0位或1位的目标频率
	 * 
	 * @param pData 采样数据
	 * @param dataLength 参与检测的采样点数
	 * @param pFrequencyEnergy 检测的能量值
	 * @param start 检测的起始位置
	 * @return 检测到的信号位类型
	 */
	BIT_TYPE checkBitInfo(short[] pData, int dataLength, FreEng pFrequencyEnergy, int start) {
		// Fewer than one bit of samples left after start means no bit can be read there.
		if (pData.length - start < dataLength) {
			return BIT_TYPE.NONE_SIGNAL_BIT;
		}
		{
			for (int ii = 0; ii < 100; ii++) {
			}
		}
		int i = 0;
		// 做傅立叶变换
		for (i = 0; i < dataLength; i++) {
			// Hamming window over the bit's samples; the imaginary parts are zero because the
			// input is real.
			data[i * 2] = pData[start + i] * (0.54 - (0.46 * Math.cos(DOUBLE_PI * i / (dataLength - 1))));// 加窗
			data[i * 2 + 1] = 0.0;
		}
		// i continues from the last written slot, zero-padding the 441 or 480 samples up to 1024
		// points.
		for (i = i * 2; i < mFFTBase * 2; i++) {
			data[i] = 0.0f;
		}
		FFT(data, getMuti(mFFTBase), false);

		for (i = 0; i < mFFTBase / 2; i++) {
			result[i] = Math.sqrt(data[i * 2] * data[i * 2] + data[i * 2 + 1] * data[i * 2 + 1]);
		}
		// This pass overwrites the one above, so later tests see magnitudes truncated to whole
		// numbers.
		for (i = 0; i < mFFTBase / 2; i++) {
			result[i] = (int) Math.sqrt(data[i * 2] * data[i * 2] + data[i * 2 + 1] * data[i * 2 + 1]);
		}
		// 是否起始位
		boolean bSyncBit_17_Location = false;
		boolean bBit_0_175_Location = false;
		boolean bBit_1_18_Location = false;

		FreEng pFrequencyEnergy_175 = new FreEng(0.0);
		FreEng pFrequencyEnergy_17 = new FreEng(0.0);
		FreEng pFrequencyEnergy_18 = new FreEng(0.0);
		if (tolerant_local_large(result, posOf175, pFrequencyEnergy_175) == true) {
			bBit_0_175_Location = true;
		}
		if (tolerant_local_large(result, posOf18, pFrequencyEnergy_18) == true) {
			bBit_1_18_Location = true;
		}
		if (tolerant_local_large(result, posOf17, pFrequencyEnergy_17) == true) {
			bSyncBit_17_Location = true;
			// 判断，17K的信号太小，直接默认不是
			if (pFrequencyEnergy_17.fre < pFrequencyEnergy_18.fre / 2 || pFrequencyEnergy_17.fre < pFrequencyEnergy_175.fre / 2) {
				bSyncBit_17_Location = false;
			}
		}
		if (bSyncBit_17_Location == false && bBit_1_18_Location == false && bBit_0_175_Location == false) {
			// 没有找到
			return BIT_TYPE.NONE_SIGNAL_BIT;
		}
		// Once decodeData has found the start, a 17 kHz peak no longer counts as sync, and the
		// data tones decide the bit.
		if (true == bSyncBit_17_Location && !bHasFoundStart) {
			// 返回，找到同步位，并且填充能量
			pFrequencyEnergy.fre = pFrequencyEnergy_17.fre;
			return BIT_TYPE.SYNC_SIGNAL_BIT;
		}
		// With both data tones present the louder one wins, and pFrequencyEnergy is left unchanged
		// in this case.
		if (bBit_1_18_Location && bBit_0_175_Location) {
			if (pFrequencyEnergy_18.fre > pFrequencyEnergy_175.fre) {
				return BIT_TYPE.BIT_1_SIGNAL_BIT;
			} else {
				return BIT_TYPE.BIT_0_SIGNAL_BIT;
			}
		}
		if (bBit_1_18_Location) {
			pFrequencyEnergy.fre = pFrequencyEnergy_18.fre;
			return BIT_TYPE.BIT_1_SIGNAL_BIT;
		}
		if (bBit_0_175_Location) {
			pFrequencyEnergy.fre = pFrequencyEnergy_175.fre;
			return BIT_TYPE.BIT_0_SIGNAL_BIT;
		}
		return BIT_TYPE.NONE_SIGNAL_BIT;
	}

	private boolean local_large(double[] result, int index) {
		return result[index] > result[index - 1]
				&& result[index] > result[index - 2]
				&& result[index] > result[index - 3]
						&& result[index] > result[index + 1] && result[index] > result[index + 2]
						&& result[index] > result[index + 3];
	}

	/**
	 * In-place iterative radix-2 FFT over 2^log2Base complex points stored interleaved; isInverse
	 * only flips the sign of the twiddle angle.
	 */
	void FFT(double[] data, int log2Base, boolean isInverse) {
		int n, mh, ist, i0, i1, j, l, m;
		double theta, s, t, tr, ti, wr, wpi, wpr, wi;

		// 实数与虚数交错存放，数组长度为点数的两倍
		n = (1 << log2Base) * 2;
		// Index arithmetic is 1-based on the odd real slots, hence the -1 on real parts
		// throughout.
		mh = n >> 1;
		ist = 1; // 下标
		// 按位反转的顺序重排数据
		for (i1 = 1; i1 < n; i1 = i1 + 2) {
			if (ist > i1) {
				t = data[ist - 1];
				data[ist - 1] = data[i1 - 1];
				data[i1 - 1] = t;
				t = data[ist];
				data[ist] = data[i1];
				data[i1] = t;
			}
			j = mh;
			while (j >= 2 && ist > j) {
				ist = ist - j;
				j = j >> 1;
			}
			ist = ist + j;
		}
		l = 2;
		while (n > l) {
			m = (l << 1);// 反复将数据对折分开来
			theta = DOUBLE_PI / l;// 正弦或余玄系数
			if (isInverse == true) {
				theta = -theta;
			}
			// Twiddle factors advance by a trigonometric recurrence instead of calling sin and cos
			// for each j.
			s = Math.sin(0.5 * theta);
			wpi = Math.sin(theta);
			wpr = -2.0 * s * s;
			wr = 1.0;
			wi = 0.0;// wr,wi是旋转系数
			for (j = 1; j < l; j = j + 2) {// 循环变量是下标数组,变量递增的幅度是2
				for (ist = j; ist <= n; ist = ist + m) {
					i0 = ist + l; // 交换的数组下标
					// 分别计算真实数据与虚数数据
					tr = data[i0 - 1] * wr - data[i0] * wi;
					ti = data[i0] * wr + data[i0 - 1] * wi;
					data[i0 - 1] = data[ist - 1] - tr;
					data[i0] = data[ist] - ti;
					data[ist - 1] = data[ist - 1] + tr;
					data[ist] = data[ist] + ti;
				}
				s = wr;
				wr = wr + (wr * wpr - wi * wpi);// 把w作为旋转因子进行累加，可以打表的哟
				wi = wi + (wi * wpr + s * wpi);// 把w作为旋转因子进行累加，也可以打表的哟
			}
			l = m;
		}

	}

	/**
	 * Resets the counter, so each call starts a fresh round of up to CheckTime requests, the first
	 * after CHECK_SPAN milliseconds.
	 */
	public void startCheckVerifyProcess() {
		mChecks = 0;
		postCheck();
	}

	private void postCheck() {
		// 15秒后查询一次
		mCheckActiveHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String strBaseurl = Constants.HOST + "u_checkactivation.do?";
				String sb1 = Util.getCommonParam(mContext);
				String url = strBaseurl + sb1 + "&" + "account" + "=" + Person.getPersonInstance().mAcount + "&" + mNetWorker.getRequestParam();
				mNetWorker.checkActive(url);
				// Counted at send time, so after the third request mChecks is 3 and
				// onCheckActiveFinished stops retrying.
				mChecks++;
			}
		}, CHECK_SPAN);
	}

	@Override
	public boolean onGetResult(int operation, byte[] reponse) {
		switch (operation) {
		case Constants.ACTION_TYPE_CHECK_VERIFT:
			logger.v("onGetResult action = " + operation);
			onCheckActiveFinished(reponse);
			break;
		default:
			break;
		}
		return true;
	}

	private void onCheckActiveFinished(byte[] reponse) {
		logger.v("onCheckActiveFinished");
		// A null reply or a not-yet-active account schedules another request while mChecks is
		// below 3; after that the status becomes ACTIVE_NOT.
		if (reponse == null) {
			// 网络故障，或者服务器故障，需要继续查询
			Person p = Person.getPersonInstance();
			if (mChecks < CheckTime) {
				p.mActiveStatus = Person.ACTIVE_ING;
				postCheck();
			} else {
				p.mActiveStatus = Person.ACTIVE_NOT;
			}
		} else {// 如果得到了更新的数据，可以保存
			Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(reponse));
			// An unparsable reply or a non-OK return code leaves the status unchanged and
			// schedules no retry.
			if (r != null && r.mRC == Constants.RETURN_CODE_OK) {
				Person p = Person.getPersonInstance();
				if (r.mActive == 1) {
					p.mActiveStatus = Person.ACTIVE_OK;
					// A score of -1 in the reply leaves the stored score and skips the UpdateScore
					// broadcast.
					if (r.mProfile != null && r.mProfile.mScore != -1) {
						p.mProfile.mScore = r.mProfile.mScore;
						mContext.sendBroadcast(new Intent("com.ixlevel.intent.action.UpdateScore"));
					}
					if (r.mProfile != null)
						p.mProfile.mMobileNumber = r.mProfile.mMobileNumber;
					mContext.sendBroadcast(new Intent("com.ixlevel.intent.action.AcountVerified"), null);
				} else {
					if (mChecks < CheckTime) {
						p.mActiveStatus = Person.ACTIVE_ING;
						postCheck();
					} else {
						p.mActiveStatus = Person.ACTIVE_NOT;
					}
				}
			}
		}
	}
}
