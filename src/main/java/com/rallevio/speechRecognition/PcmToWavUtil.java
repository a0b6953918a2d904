/*
 * Writes 44-byte WAV headers and cuts WAV files into whole-second pieces. SpliceWavFile reads the
 * duration through GetTimeLen and calls cut once per 55-second window. cut checks the range,
 * converts seconds to byte offsets, and copies the source header into a new file. It patches the
 * RIFF and data sizes with little-endian bytes obtained by reversing ByteBuffer's big-endian
 * output, then copies the chosen PCM span after it. Multi-byte header fields are stored low byte
 * first throughout.
 */
package com.rallevio.speechRecognition;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PcmToWavUtil {
    /*
     * 加入wav文件头
     */
    public static void addWavHeader(RandomAccessFile out, long outDataSize, long outAllSize, long srcSampleRate, int srcChannel, int srcBitrate) throws Exception {
        // 长度字段 = 内容的大小（PCMSize) + 头部字段的大小(不包括前两个字段) 36 = wav头长度 - 8
        byte[] header = GetWaveHeader(outDataSize, outAllSize, srcSampleRate, srcChannel, srcBitrate);
        // Moves the file pointer to 0 so the header overwrites the first 44 bytes whatever the
        // caller's position was. The pointer is left at 44 afterwards.
        out.seek(0);
        out.write(header, 0, 44);
    }

    // 生成44字节的wav文件头
    public static byte[] GetWaveHeader(long dataSize, long allSize, long longSampleRate, int channels, int srcBitrate) {
        // 传输速率
        long byteRate = longSampleRate * channels * srcBitrate / 8;

        // The sizes are copied in as given, not derived; a caller keeps the RIFF rule by passing
        // allSize = dataSize + 36. For 16000 Hz mono 16-bit, byteRate is 16000*1*16/8 = 32000.
        byte[] header = new byte[44]; // 长度字段 = 内容的大小（PCMSize) + 头部字段的大小(不包括前两个字段) 36 = wav头长度 - 8
        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Each 32-bit field is split low byte first by shifting 0, 8, 16 and 24 bits and masking,
        // so only the low 32 bits of the long reach the header.
        header[4] = (byte) (allSize & 0xff);// 数据大小
        header[5] = (byte) ((allSize >> 8) & 0xff);
        header[6] = (byte) ((allSize >> 16) & 0xff);
        header[7] = (byte) ((allSize >> 24) & 0xff);
        header[8] = 'W';// WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // 'fmt ' 子块
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk, 一般是16
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // 格式类别 (PCM形式采样数据,非压缩)
        header[21] = 0;
        // Channels and bits per sample each fill only the low byte, and the high byte is fixed at
        // 0.
        header[22] = (byte) channels;// 通道数
        header[23] = 0;
        header[24] = (byte) (longSampleRate & 0xff);// 采样率
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff);// 传输速率 采样率*通道数*采样深度/8
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Block align is bytes per sample frame: mono 16-bit gives 2, stereo 16-bit gives 4.
        header[32] = (byte) (channels * srcBitrate / 8);// 一个采样数据的字节数. 当通道数为立体声时，两个字节算一个采样.
        header[33] = 0;
        header[34] = (byte) srcBitrate; // bits per sample 采样深度
        header[35] = 0;
        header[36] = 'd'; // data 子块
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // Data chunk size, the count of PCM bytes that follow the 44-byte header.
        header[40] = (byte) (dataSize & 0xff);
        header[41] = (byte) ((dataSize >> 8) & 0xff);
        header[42] = (byte) ((dataSize >> 16) & 0xff);
        header[43] = (byte) ((dataSize >> 24) & 0xff);
        return header;
    }

    // file 裁切的wav文件
    // outfileName 裁切后的wav文件存放位置，包含文件名， ex ："/storage/emulated/0/test_10_33.wav"
    // 出錯會回傳 false
    public static boolean cut(File file, String outfileName, int cutBegin, int cutTo) {
        try {
            if (file == null || !file.exists()) {
                return false;
            }

            // The source extension comes from the file URI and must end with "wav" in lower case.
            // The output name is lower-cased first, so ".WAV" is accepted there.
            String filePathUrl = Uri.fromFile(file).toString();
            String oldExt = MimeTypeMap.getFileExtensionFromUrl(filePathUrl);
            if (!oldExt.endsWith("wav") || !outfileName.toLowerCase().endsWith(".wav")) {
                return false;
            }

            if (!file.exists()) {
                return false;
            }

            // Duration is whole seconds, truncated. A file under one second, or one GetTimeLen
            // fails on, gives 0; the range check below then rejects every request, which also
            // keeps the division by fileLengthOfSecond from dividing by zero.
            long fileLengthOfSecond = GetTimeLen(file);

            // Accepted ranges satisfy 0 <= cutBegin < cutTo <= duration, all in whole seconds.
            if (cutBegin < 0
                    || cutTo <= 0
                    || cutBegin >= fileLengthOfSecond
                    || cutTo > fileLengthOfSecond
                    || cutBegin >= cutTo) {
                return false;
            }

            FileInputStream fis = new FileInputStream(file);

            // Assumes a 44-byte header and derives bytes per second from the data size over the
            // truncated duration, in whole 16-bit samples. For a 10 s file at 16 kHz mono 16-bit,
            // length is 320000, giving 32000 per second. Cutting 2..5 then gives start 64000 and
            // newLength 96000.
            long length = file.length() - 44;
            long newFileLengthOfSecond = cutTo - cutBegin;
            // Dividing by 2 and multiplying by 2 rounds down to an even count, so every offset
            // falls on a 16-bit sample boundary.
            long bytesPerSecond = length / fileLengthOfSecond / 2 * 2;
            long newLength = bytesPerSecond * newFileLengthOfSecond;
            long start = bytesPerSecond * cutBegin;

            // Math.toIntExact throws ArithmeticException beyond int range, and that exception is
            // not caught by the IOException handler below.
            int newLengthInt = Math.toIntExact(newLength); // 裁切結果音檔，先不包含wav檔頭，wav大小數據字串長度改變至此資料
            int startInt = Math.toIntExact(start);

            // ByteBuffer writes big-endian by default; reverse below turns both sizes into the
            // little-endian order WAV needs.
            ByteBuffer riffSizeBuffer = ByteBuffer.allocate(4);
            riffSizeBuffer.putInt(newLengthInt + 36); // "newLength + 36" : 要連同wav檔頭一起加入

            byte[] riffSizeBigEndian = riffSizeBuffer.array();

            ByteBuffer dataSizeBuffer = ByteBuffer.allocate(4);
            dataSizeBuffer.putInt(newLengthInt);
            byte[] dataSizeBigEndian = dataSizeBuffer.array();

            byte[] riffSize = reverse(riffSizeBigEndian);
            byte[] dataSize = reverse(dataSizeBigEndian);

            byte[] head = new byte[44];
            byte[] body;

            // The source header is copied unchanged apart from the two size fields patched below,
            // so format, rate and channels carry over.
            fis.read(head, 0, head.length);
            for (int i = 0; i < 4; i++) {
                head[4 + i] = riffSize[i]; // head[4+i] 寫入新音檔大小(包含檔頭）
                head[40 + i] = dataSize[i]; // 新音檔大小（數據字串長度，即扣掉檔頭）
            }

            // 新的音檔長度
            body = new byte[newLengthInt + head.length];

            for (int i = 0; i < head.length; i++) {
                body[i] = head[i];
            }

            // 跳过起始位置之前的数据
            byte[] bodyStart = new byte[startInt];
            // Reading and discarding startInt bytes leaves the stream at the first byte of the
            // chosen span, just past the header plus the skipped seconds.
            fis.read(bodyStart, 0, bodyStart.length);

            // Fills the body after the copied header with newLengthInt bytes from the cut start.
            fis.read(body, head.length, body.length - head.length);

            fis.close();

            File outFile = new File(outfileName);
            // An existing output file is deleted so the new one replaces it.
            if (outFile.exists()) {
                outFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(body);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 利用MediaMetadataRetriever获取音频时长
     *
     * @param file 需要获取时长的音频
     * @return 长度 （秒数）
     */
    public static long GetTimeLen(File file) {
        // Returns 0 for a null or missing file and for any failure, including a null duration,
        // since Long.parseLong(null) throws NumberFormatException. Milliseconds are truncated:
        // 59999 ms gives 59.
        if (file != null && file.exists()) {
            String duration = null;
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(file.getPath());
                duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);// 毫秒
                mmr.release();
                return (Long.parseLong(duration) / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Reverses in place and returns the same array. 32000 in big-endian {00,00,7D,00} becomes
     * little-endian {00,7D,00,00}.
     */
    public static byte[] reverse(byte[] byteArr) {
        byte temp;
        int length = byteArr.length;
        for (int i = 0; i < (length / 2); i++) {
            temp = byteArr[i];
            byteArr[i] = byteArr[length - 1 - i];
            byteArr[length - 1 - i] = temp;
        }
        return byteArr;
    }

    // file wav音檔來源
    // targetDir 裁切出來的wav音檔存放位置 ex : "/storage/emulated/0/"
    // 出錯，或沒產生裁切的wav文件，會給個空List 回傳值，可以在接收回傳值時，用list.isEmpty()來判斷
    public static List<File> SpliceWavFile(File file, String targetDir) throws IOException {
        // For a 130 s file this cuts 0..55 and 55..110, then the 20 s remainder 110..130, naming
        // them name_0_55.wav and so on. targetDir is prefixed as is, so it needs a trailing
        // separator. A 0 s duration skips the loop, and a failed cut is simply left out of the
        // list.
        List<File> list = new ArrayList<File>();
        //每一次裁切的最大秒数
        final int everyCutDuration = 55;
        //全体长度
        int allTime = (int) GetTimeLen(file);
        //实际裁切起始位置
        int realStart = 0;
        //已经裁切的长度
        int hasCutLength = 0;
        //总长度-已经裁切长度 -> 新的未裁切总长度
        int remaining = allTime;
        while (remaining > 0) {

            //剩余不足一个切片，裁切到结尾
            if (remaining < everyCutDuration) {
                // The last piece runs to allTime, so its name ends with the full duration.
                String newFileName = targetDir + file.getName() + "_" + realStart + "_" + allTime + ".wav";
                boolean isCut = cut(file, newFileName, realStart, allTime);
                if (isCut) {
                    File newFile = new File(newFileName);
                    list.add(newFile);
                }
                // Adding a whole slice makes remaining zero or negative, which ends the loop after
                // this last piece.
                hasCutLength += everyCutDuration;
            } else {
                hasCutLength += everyCutDuration;
                String newFileName = targetDir + file.getName() + "_" + realStart + "_" + hasCutLength + ".wav";
                boolean isCut = cut(file, newFileName, realStart, hasCutLength);
                if (isCut) {
                    File newFile = new File(newFileName);
                    list.add(newFile);
                }
                realStart += everyCutDuration;
            }
            remaining = allTime - hasCutLength;
        }
        return list;
    }
}
