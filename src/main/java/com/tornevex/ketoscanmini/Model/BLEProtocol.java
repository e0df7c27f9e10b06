/*
 * Builds and decodes the fixed 20-byte frames exchanged with a BLE device over the service and
 * characteristic UUIDs declared below. requestData lays out a start byte, a three-character
 * command code, a 14-byte ASCII payload padded with '#', a checksum and an end byte. getBcc
 * supplies that checksum and must run after the payload is filled. parseCommand, parseData and
 * parseBattery slice the same positions back out of a received frame, and bytesToHex renders any
 * byte array as lowercase hex. All members are static and share no mutable state.
 */
package com.tornevex.ketoscanmini.Model;

import com.tornevex.ketoscanmini.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BLEProtocol {

    /**
     * These are full 128-bit strings built on the Bluetooth base UUID; 0x1800 and 0x2A00 are the
     * standard Generic Access service and Device Name characteristic, and fff0, fff1 and fff2 are
     * vendor-range short codes.
     */
    public static final String BLE_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_UUID = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String READ_NOTI_CHARACTERISTIC =  "0000fff1-0000-1000-8000-00805f9b34fb";

    public static final String DEVICE_OFF = "DEVICE_OFF";
    public static final String PROTOCOL_BROADCAST = "PROTOCOL_BROADCAST";
    public static final String PROTOCOL_BROADCAST_COMMAND = "PROTOCOL_BROADCAST_COMMAND";
    public static final String PROTOCOL_BROADCAST_DATA = "PROTOCOL_BROADCAST_DATA";
    public final static String PROTOCOL_BATTERY = "PROTOCOL_BATTERY";


    /**
     * requestData matches each Cxx constant here together with the Axx constant of the same
     * number, so COMMAND_A01 and COMMANDA_A01 build the same payload; C05 has no branch there,
     * while A05 does.
     */
    public final static String COMMAND_A01 = "C01";
    public final static String COMMAND_A02 = "C02";
    public final static String COMMAND_A03 = "C03";
    public final static String COMMAND_A04 = "C04";
    public final static String COMMAND_A05 = "C05";
    public final static String COMMAND_A06 = "C06";
    public final static String COMMAND_A07 = "C07";
    public final static String COMMAND_A08 = "C08";
    public final static String COMMAND_A09 = "C09";
    public final static String COMMAND_A10 = "C10";
    public final static String COMMAND_A11 = "C11";
    public final static String COMMAND_A12 = "C12";
    public final static String COMMAND_A13 = "C13";
    public final static String COMMAND_A14 = "C14";
    public final static String COMMAND_A15 = "C15";
    public final static String COMMAND_A16 = "C16";
    public final static String COMMAND_A17 = "C17";
    public final static String COMMAND_A18 = "C18";
    public final static String COMMAND_A19 = "C19";
    public final static String COMMAND_A20 = "C20";
    public final static String COMMAND_A21 = "C21";
    public final static String COMMAND_A22 = "C22";
    public final static String COMMAND_A99 = "C99";

    /**
     * No branch of requestData matches any Dxx, Uxx, Bxx or Txx code, so frames built from them
     * carry a zero-filled payload with only the command, checksum and framing bytes set.
     */
    public final static String COMMAND_B01 = "D01";
    public final static String COMMAND_B02 = "D02";
    public final static String COMMAND_B03 = "D03";
    public final static String COMMAND_B04 = "D04";
    public final static String COMMAND_B05 = "D05";
    public final static String COMMAND_B06 = "D06";
    public final static String COMMAND_B07 = "D07";
    public final static String COMMAND_B08 = "D08";
    public final static String COMMAND_B09 = "D09";
    public final static String COMMAND_B10 = "D10";
    public final static String COMMAND_B11 = "D11";
    public final static String COMMAND_B12 = "D12";
    public final static String COMMAND_B13 = "D13";
    public final static String COMMAND_B14 = "D14";
    public final static String COMMAND_B15 = "D15";
    public final static String COMMAND_B16 = "D16";
    public final static String COMMAND_B17 = "D17";
    public final static String COMMAND_B18 = "D18";
    public final static String COMMAND_B19 = "D19";
    public final static String COMMAND_B20 = "D20";
    public final static String COMMAND_B21 = "D21";
    public final static String COMMAND_B22 = "D22";
    public final static String COMMAND_B99 = "D99";

    /**
     * S16 and S21 get the same rounded yyMMddHHmmss payload as A21, and requestData pairs them
     * with R16 and R21 below.
     */
    public final static String COMMAND_S16 = "S16";
    public final static String COMMAND_S21 = "S21";

    public final static String COMMAND_T01 = "U01";
    public final static String COMMAND_T02 = "U02";
    public final static String COMMAND_T03 = "U03";
    public final static String COMMAND_T04 = "U04";
    public final static String COMMAND_T05 = "U05";
    public final static String COMMAND_T06 = "U06";
    public final static String COMMAND_T07 = "U07";
    public final static String COMMAND_T08 = "U08";
    public final static String COMMAND_T09 = "U09";
    public final static String COMMAND_T10 = "U10";
    public final static String COMMAND_T11 = "U11";
    public final static String COMMAND_T12 = "U12";
    public final static String COMMAND_T13 = "U13";
    public final static String COMMAND_T14 = "U14";
    public final static String COMMAND_T15 = "U15";
    public final static String COMMAND_T16 = "U16";
    public final static String COMMAND_T17 = "U17";
    public final static String COMMAND_T18 = "U18";
    public final static String COMMAND_T19 = "U19";
    public final static String COMMAND_T20 = "U20";
    public final static String COMMAND_T21 = "U21";


    public final static String COMMANDA_A01 = "A01";
    public final static String COMMANDA_A02 = "A02";
    public final static String COMMANDA_A03 = "A03";
    public final static String COMMANDA_A04 = "A04";
    public final static String COMMANDA_A05 = "A05";
    public final static String COMMANDA_A06 = "A06";
    public final static String COMMANDA_A08 = "A08";
    public final static String COMMANDA_A13 = "A13";
    public final static String COMMANDA_A18 = "A18";
    public final static String COMMANDA_A19 = "A19";
    public final static String COMMANDA_A20 = "A20";
    public final static String COMMANDA_A21 = "A21";
    public final static String COMMANDA_A99 = "A99";

    public final static String COMMANDA_B01 = "B01";
    public final static String COMMANDA_B03 = "B03";
    public final static String COMMANDA_B04 = "B04";
    public final static String COMMANDA_B05 = "B05";
    public final static String COMMANDA_B06 = "B06";
    public final static String COMMANDA_B13 = "B13";
    public final static String COMMANDA_B19 = "B19";
    public final static String COMMANDA_B21 = "B21";

    public final static String COMMANDA_S16 = "R16";
    public final static String COMMANDA_S21 = "R21";

    public final static String COMMANDA_T02 = "T02";
    public final static String COMMANDA_T03 = "T03";
    public final static String COMMANDA_T04 = "T04";
    public final static String COMMANDA_T05 = "T05";
    public final static String COMMANDA_T06 = "T06";
    public final static String COMMANDA_T07 = "T07";
    public final static String COMMANDA_T08 = "T08";
    public final static String COMMANDA_T09 = "T09";
    public final static String COMMANDA_T10 = "T10";
    public final static String COMMANDA_T11 = "T11";
    public final static String COMMANDA_T12 = "T12";
    public final static String COMMANDA_T16 = "T16";
    public final static String COMMANDA_T17 = "T17";
    public final static String COMMANDA_T18 = "T18";
    public final static String COMMANDA_T20 = "T20";
    public final static String COMMANDA_T21 = "T21";

    /**
     * requestData puts STX at index 0 and ETX at index 19 of every frame, and getBcc leaves both
     * out of its sum.
     */
    public final static byte STX = 0x02;
    public final static byte ETX = 0x03;
    public final static String COMMAND_B_READ_DATA = "0";




    /**
     * Passes -1, which requestData reads as "no number supplied": the C03/A03/C04/A04 branches are
     * then skipped and A19 sends 'R'.
     */
    public static byte[] requestData(String send){
        return requestData(send, -1);
    }
    /**
     * number matters only for the A03, A04, A05 and A19 frames, where the first character of its
     * decimal text becomes payload byte 4, so 7 gives '7' but 12 gives only '1'. Codes that match
     * no branch leave bytes 4–17 at zero but still get a checksum and framing.
     */
    public static byte[] requestData(String send, int number){

        // Frame: STX, 3-byte command, 14-byte payload, BCC, ETX
        byte data[] = new byte[20];
        data[0] = STX;
        data[19] = ETX;
        // Copies exactly the first three bytes of send's default-charset encoding; a shorter
        // string makes arraycopy throw an IndexOutOfBoundsException.
        System.arraycopy(send.getBytes(), 0, data, 1, 3);

        // In each branch the text length plus the '#' padding totals 14, so bytes 4–17 are filled
        // exactly; here 11 bytes of INFORMATION are followed by 3 '#'.
        if(send.equals(COMMAND_A01) || send.equals(COMMANDA_A01)){ // INFORMATION
            System.arraycopy("INFORMATION".getBytes(), 0, data, 1+3, 11);
            System.arraycopy("###".getBytes(), 0, data, 1+14, 3);
        }else if(send.equals(COMMAND_A02) || send.equals(COMMANDA_A02)){ // CAL,UNLOCK
            System.arraycopy("CAL,UNLOCK".getBytes(), 0, data, 1+3, 10);
            System.arraycopy("####".getBytes(), 0, data, 1+13, 4);
        }else if(send.equals(COMMAND_A03) && number != -1) {
            System.arraycopy(String.valueOf(number).getBytes(), 0, data, 1+3, 1);
            System.arraycopy("#############".getBytes(), 0, data, 4+1, 13);
        }else if(send.equals(COMMANDA_A03) && number != -1){
            System.arraycopy(String.valueOf(number).getBytes(), 0, data, 1+3, 1);
            System.arraycopy("#############".getBytes(), 0, data, 4+1, 13);
        }else if(send.equals(COMMAND_A04) && number != -1){
            System.arraycopy(String.valueOf(number).getBytes(), 0, data, 1+3, 1);
            System.arraycopy("#############".getBytes(), 0, data, 4+1, 13);
        }else if(send.equals(COMMANDA_A04) && number != -1){
            System.arraycopy(String.valueOf(number).getBytes(), 0, data, 1+3, 1);
            System.arraycopy("#############".getBytes(), 0, data, 4+1, 13);
        }else if(send.equals(COMMAND_A06) || send.equals(COMMANDA_A06)){ // CAL,CHECK
            System.arraycopy("CAL,CHECK".getBytes(), 0, data, 1+3, 9);
            System.arraycopy("#####".getBytes(), 0, data, 1+9+3, 5);
        }else if(send.equals(COMMANDA_A05)){
            System.arraycopy(String.valueOf(number).getBytes(), 0, data, 1+3, 1);
            System.arraycopy("#############".getBytes(), 0, data, 4+1, 13);
        }else if(send.equals(COMMAND_A13) || send.equals(COMMANDA_A13)){ // yyyy,MM,dd
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy,MM,dd", Locale.KOREA);
            String time = sdfNow.format(new Date());
            System.arraycopy(time.getBytes(), 0, data, 1+3, 10);
            System.arraycopy("####".getBytes(), 0, data, 1+10+3, 4);
        }else if(send.equals(COMMAND_A18) || send.equals(COMMANDA_A18)){ // DATA,READ
            System.arraycopy("DATA,READ".getBytes(), 0, data, 1+3, 9);
            System.arraycopy("#####".getBytes(), 0, data, 1+9+3, 5);
        }else if(send.equals(COMMAND_A19) || send.equals(COMMANDA_A19)){
            // Here -1 means no number, so the payload starts with the letter 'R'; otherwise it
            // starts with the first character of number.
            if(number == -1) {
                System.arraycopy("R".getBytes(), 0, data, 1 + 3, 1);
            }else {
                System.arraycopy(String.valueOf(number).getBytes(), 0, data, 1 + 3, 1);
            }
            System.arraycopy("#############".getBytes(), 0, data, 4+1, 13);
        }else if(send.equals(COMMAND_A20) || send.equals(COMMANDA_A20)){ // TEST,START
            System.arraycopy("TEST,START".getBytes(), 0, data, 1+3, 10);
            System.arraycopy("####".getBytes(), 0, data, 1+10+3, 4);
        }else if(send.equals(COMMAND_A21) || send.equals(COMMANDA_A21)){ // yyMMddHHmmss
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
            Date curDate = new Date();
            MyLog.log(TAG, "preDateStr: "+sdfNow.format(curDate));
            // round to the nearest second
            long timeMilli3 = curDate.getTime();
            // The pattern has no milliseconds, so formatting alone would truncate. This check
            // rounds half up instead: 10:15:07.600 has a remainder of 600, so 600 is removed and
            // 1000 added, giving 10:15:08.000. A time of 10:15:07.499 still formats as 07.
            long timeMilliLast = timeMilli3 % 1000;
            if(timeMilliLast >= 500) {
                timeMilli3 -= timeMilliLast;
                timeMilli3 += 1000;
                curDate.setTime(timeMilli3);
            }
            String time = sdfNow.format(curDate);
            System.arraycopy(time.getBytes(), 0, data, 1+3, 12);
            System.arraycopy("##".getBytes(), 0, data, 1+12+3, 2);
        }else if(send.equals(COMMAND_S16) || send.equals(COMMANDA_S16)){ // yyMMddHHmmss
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
            Date curDate = new Date();
            String preDateStr = sdfNow.format(curDate);
            long timeMilli3 = curDate.getTime();
            long timeMilliLast = timeMilli3 % 1000;
            if(timeMilliLast >= 500) {
                timeMilli3 -= timeMilliLast;
                timeMilli3 += 1000;
                curDate.setTime(timeMilli3);
            }
            String time = sdfNow.format(curDate);
            System.arraycopy(time.getBytes(), 0, data, 1+3, 12);
            System.arraycopy("##".getBytes(), 0, data, 1+12+3, 2);
        }else if(send.equals(COMMAND_S21) || send.equals(COMMANDA_S21)){ // yyMMddHHmmss
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
            Date curDate = new Date();
            String preDateStr = sdfNow.format(curDate);
            long timeMilli3 = curDate.getTime();
            long timeMilliLast = timeMilli3 % 1000;
            if(timeMilliLast >= 500) {
                timeMilli3 -= timeMilliLast;
                timeMilli3 += 1000;
                curDate.setTime(timeMilli3);
            }
            String time = sdfNow.format(curDate);
            System.arraycopy(time.getBytes(), 0, data, 1+3, 12);
            System.arraycopy("##".getBytes(), 0, data, 1+12+3, 2);
        }else if(send.equals(COMMAND_A99) || send.equals(COMMANDA_A99)){ // DFU
            System.arraycopy("DFU".getBytes(), 0, data, 1+3, 3);
            System.arraycopy("###########".getBytes(), 0, data, 1+3+3, 11);
        }

        // Must run after every payload write, because the checksum covers bytes 1–17.
        data[18] = getBcc(data);

        return data;
    }

    /**
     * Reads bytes 1–3 as characters; there is no guard, so an array shorter than four bytes
     * throws.
     */
    public static String parseCommand(byte[] data){
        return String.format("%c%c%c",data[1],data[2],data[3]);
    }

    /**
     * Joins the 13 bytes at indices 4–16 and strips every '#', so "CAL,CHECK####" becomes
     * "CAL,CHECK". Byte 17 is left for parseBattery. Any exception, such as an array of fewer than
     * 17 bytes, yields null.
     */
    public static String parseData(byte[] data){

        try {
            // 정상 데이터가 아닐 시 null 을 보냄.
            return String.format("%c%c%c%c%c%c%c%c%c%c%c%c%c", data[4], data[5], data[6], data[7],
                    data[8], data[9], data[10], data[11],
                    data[12], data[13], data[14], data[15], data[16]).replace("#","");
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns byte 17 as a one-character string; unlike parseData it has no try, so an array of 17
     * bytes or fewer throws.
     */
    public static String parseBattery(byte[] data){
        return String.format("%c",data[17]);
    }

    /**
     * For a 20-byte frame the result is the two's complement of the byte sum, so bytes 1–17 plus
     * the BCC add up to a multiple of 256.
     */
    public static byte getBcc(byte[] data){

        // checksum over command and payload bytes, skipping STX, BCC and ETX
        int crc = 0;
        for(int i = 0; i < data.length; i++){
            if(i == 0 || i == 18 || i == 19) continue;
            // Bytes are signed, so values above 0x7F lower the sum; the ASCII frames built here
            // stay positive, and 17 such bytes sum to at most 2159.
            crc += data[i];
        }

        // A sum of 965 gives (65536 − 965) % 256 = 59 (0x3B), and 965 + 59 = 1024 = 4 × 256.
        // Because 65536 is a multiple of 256, it only keeps the operand positive.
        return (byte) (((0x10000 - crc) % 256) & 0xff);

    }

    /**
     * Lowercase hex digits, indexed by a nibble value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Emits two characters per byte, high nibble first: 0x02 gives "02", (byte)0xAB gives "ab",
     * and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -85 into 171, so the shift reads its
            // true high nibble.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Log tag passed to MyLog in the A21 branch.
     */
    private static final String TAG ="BLEProtocol";
}
