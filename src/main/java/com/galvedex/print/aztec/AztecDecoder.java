/*
 * MatrixReader extracts one byte per codeword, and Reed-Solomon correction repairs first the
 * header and then the data area in place. The header and the corrected message bytes are then
 * packed into one array for DataDecoder. The layer count read from the header selects the block
 * sizes.
 */
package com.galvedex.print.aztec;

import com.galvedex.print.barcode.ChecksumException;
import com.galvedex.print.barcode.DecodeHintType;
import com.galvedex.print.barcode.FormatException;
import com.galvedex.print.common.BinaryBitmap;
import com.galvedex.print.common.DecodeResult;
import com.galvedex.print.reedsolomon.ErrorCorrectionException;
import com.galvedex.print.reedsolomon.GenericGF;
import com.galvedex.print.reedsolomon.ReedSolomonDecoder;

import java.util.Map;

public final class AztecDecoder {

    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;

    public final ReedSolomonDecoder reedSolomonDecoder;

    public AztecDecoder() {
        reedSolomonDecoder = new ReedSolomonDecoder(GenericGF.FIELD);
    }

    public DecodeResult decode(BinaryBitmap image) throws ChecksumException, FormatException {
        return decode(image, null);
    }

    public DecodeResult decode(BinaryBitmap image, Map<DecodeHintType, ?> map) throws FormatException, ChecksumException {
        MatrixReader matrixReader = new MatrixReader(image);

        byte[] rawbits = matrixReader.extract();

        // The header is corrected first because the layer count below is read from its first
        // codeword.
        correctErrors(rawbits, 0, 10, 10, PARITY_NONE);

        // Low four bits of the corrected first codeword, so 0x23 gives 3. Only 2 to 5 are
        // accepted; anything else throws FormatException.
        int nbLayers = rawbits[0]&0x0F;

        byte[] correctedBits;

        switch (nbLayers){
            case 2:
            case 3:
            case 4:
                // Both layouts span 124 codewords from offset 20, so rawbits needs at least 144
                // entries. Each parity pass corrects 62 of them with 20 check symbols, or 28 for
                // five layers.
                correctErrors(rawbits, 20, 84, 40, PARITY_ODD);
                correctErrors(rawbits, 20, 84, 40, PARITY_EVEN);

                correctedBits = new byte[94];
                break;
            case 5:
                correctErrors(rawbits, 20, 68, 56, PARITY_ODD);
                correctErrors(rawbits, 20, 68, 56, PARITY_EVEN);

                correctedBits = new byte[78];
                break;
            default:
                throw FormatException.create();
        }

        // Codewords 10 to 19 are the header's check symbols and are dropped. For example, three
        // layers give 10 header bytes plus 84 data bytes, 94 in all.
        System.arraycopy(rawbits, 0, correctedBits, 0, 10);
        System.arraycopy(rawbits, 20, correctedBits, 10, correctedBits.length-10);

        return DataDecoder.decode(correctedBits, nbLayers);
    }

    private void correctErrors(byte[] rawbits, int start, int nbMessageData, int nbECCData, int partype) throws ChecksumException {
        int nbDataBlocks = nbMessageData + nbECCData;

        // With a parity set, only every second codeword (odd or even) is taken
        int tmpnbmesstype = (partype == PARITY_NONE ? 1 : 2);

        int[] message = new int[nbDataBlocks/tmpnbmesstype];

        // PARITY_ODD takes i = 0, 2, 4 into message[0], [1], [2], and PARITY_EVEN takes i = 1, 3,
        // 5 into the same slots.
        for (int i=0;i<nbDataBlocks;i++){
            if (partype != PARITY_NONE && i%2 != partype-1)
                continue;
            // Masking turns a negative byte such as -3 into 253.
            message[i/tmpnbmesstype] = rawbits[i+start]&0xFF;
        }

        try {
            reedSolomonDecoder.decode(message, nbECCData/tmpnbmesstype);
        } catch (ErrorCorrectionException e1) {
            throw ChecksumException.create();
        }

        // Only message positions are written back; the check codewords in rawbits stay as read.
        for (int i=0;i<nbMessageData;i++){
            if (partype != PARITY_NONE && i%2 != partype-1)
                continue;
            rawbits[i+start] = (byte) message[i/tmpnbmesstype];
        }
    }
}
