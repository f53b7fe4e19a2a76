/*
 * Holds a raw status reply and how many of its bytes are filled; StarIOPort.retreiveStatus fills
 * it and StatusParser.parseStatusFull turns it into the public flags and counters. All fields are
 * public and start out false or zero, so a status can also be built by hand, as StatusParserTest
 * does.
 */
package com.starmicronics.stario;

public class StarPrinterStatus {
    /**
     * 32 bytes is more than the largest reply length, 15, that the header byte can announce.
     */
    public byte[] raw = new byte[32];
    public int rawLength = 0;

    public boolean coverOpen;
    public boolean offline;
    public boolean compulsionSwitch;
    public boolean overTemp;
    public boolean unrecoverableError;
    public boolean cutterError;
    public boolean mechError;
    public boolean headThermistorError;
    public boolean receiveBufferOverflow;
    public boolean pageModeCmdError;
    public boolean paperDetectionError;
    public boolean blackMarkError;
    public boolean jamError;
    public boolean presenterPaperJamError;
    public boolean headUpError;
    public boolean voltageError;
    public boolean receiptBlackMarkDetection;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean receiptPaperNearEmptyOuter;
    public boolean paperPresent;
    public boolean presenterPaperPresent;
    public boolean peelerPaperPresent;
    public boolean stackerFull;
    public boolean slipTOF;
    public boolean slipCOF;
    public boolean slipBOF;
    public boolean slipPaperPresent;
    public boolean validationPaperPresent;
    public boolean etbAvailable;
    public int etbCounter;
    public int presenterState;
    public int connectedInterface;
}
