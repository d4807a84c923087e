/*
 * Decodes a decrypted license message field by field with DataInputStream. The message holds a
 * version, an optional expiration, then length-prefixed strings whose number grows with the
 * version, and an optional port. Padding and checksum checks follow. Format errors caught as
 * LimitationException or IOException yield null instead of an exception. So do failed padding or
 * checksum checks and leftover bytes.
 */
package com.ibm.contest.shared.applicationLimitation.impl;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.impl.security.ChecksumHelper;
import com.ibm.contest.shared.applicationLimitation.impl.security.PaddingHelper;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

class MessageParser {
	public LicenseFileContents parseMessage(byte[] msg) {
		final ByteArrayInputStream bis = new ByteArrayInputStream(msg);
		final DataInputStream dis = new DataInputStream(bis);
		
		try {
            final byte version = readVersionPart(dis);
            final Date exp = readExpirationPart(dis);
            final String functionalityEnablement = readStringData(dis);
            final String licenseText;
            // Version 0 has no license text. Versions above 1 add user and target, and versions
            // above 2 add server host and port.
            if (version == 0) {
                licenseText = null;
            } else {
                licenseText = readStringData(dis);
            }
            String user = null;
            LicenseFileGenerator.UsageReportTargetType target = null;
            if (version > 1) {
                user = readStringData(dis);
                final String targetStr = readStringData(dis);
                if (targetStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown name, which is not
                    // caught here and leaves this method.
                    target = LicenseFileGenerator.UsageReportTargetType.valueOf(targetStr);
                }
            }
            String serverHostName = null;
            int port = -1;
            if (version > 2){
                serverHostName = readStringData(dis);
                port = readPortPart(dis);
            }

			boolean valid = PaddingHelper.validatePadding(dis);
			if (!valid) return null;
			
			valid = ChecksumHelper.validateChecksum(dis, msg);
			if(!valid) return null;

			// Here we read the end of the stream
			if (dis.available() > 0) { // Something found where it shouldn't
				return null;
			}

            return new LicenseFileContents(exp, functionalityEnablement, licenseText, user, target, serverHostName, port, version);
		} catch (LimitationException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private byte readVersionPart(DataInputStream dis) throws LimitationException, IOException {
		// Each fixed field starts with a byte giving its size: 1 for version, 0 or 8 for
		// expiration, 4 for port. Any other size throws LimitationException.
		final byte length = dis.readByte();
		if (length == 0x01) {
			return dis.readByte();
		}
		
		throw new LimitationException();
	}
	

	private Date readExpirationPart(DataInputStream dis) throws LimitationException, IOException {
		final byte length = dis.readByte();
		if (length == 0x00) return null;
		// The eight bytes are milliseconds since the epoch, as Date(long) expects.
		if (length == 0x08) return new Date(dis.readLong());
		
		throw new LimitationException();
	}
	

    private String readStringData(DataInputStream dis) throws IOException, LimitationException {
        // The length counts chars of two bytes each, so 3 consumes 6 bytes. Zero gives null, so an
        // empty string reads back as missing, and a negative length throws.
        final int length = dis.readInt();
        if (length == 0) return null;
        if (length > 0) {
            final StringBuffer sb = new StringBuffer();
            for (int i=0; i<length; i++) {
                sb.append(dis.readChar());
            }
            return sb.toString();
        }

        throw new LimitationException();
    }

    private int readPortPart(DataInputStream dis) throws LimitationException, IOException {
        final byte length = dis.readByte();
        if (length == 0x04) {
            return dis.readInt();
        }

        throw new LimitationException();
    }
}
