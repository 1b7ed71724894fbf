/*
 * Reads and writes a crypt container that wraps a WrappedRecord: a variable-length key version
 * (always 1), a flag byte, key material, a container IV, the record data and an optional trailing
 * signature. The key block read from the wire is resolved through the CertificateStore into a
 * SymmetricKey, which supplies the cipher, key bytes and hash algorithm for both directions.
 * Decoding accepts only containers that are both signed and encrypted. Encoding builds the whole
 * container in a memory buffer first, so the signature can cover every byte before it, and then
 * copies the buffer to the output.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CryptoException;
import net.dalsalix.crypt.CryptoTransform;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolError;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.signature.SignatureAlgorithms;
import net.dalsalix.mc.utils.SniffingInputStream;
import net.dalsalix.nfc.Utils;

public class CryptContainerCodec extends Codec
{
    /**
     * Resolves raw key blocks into symmetric keys; a null result means the key is unknown.
     */
    private final CertificateStore certificateStore;
    /**
     * Chooses in writeBody whether the record IV is written as its own field (7 and above) or only
     * mixed into the signature.
     */
    private final int version;

    public CryptContainerCodec(CertificateStore certificateStore, int version)
    {
        super();

        this.certificateStore = certificateStore;
        this.version = version;
    }

    //
    // Decoding.
    //

    public WrappedRecord decodeContainer(InputStream input)
    {
        try
        {
            // bodyStream is handed to the SniffingInputStream that wraps the input; its contents
            // at the moment the signature field is reached are what the signature is checked
            // against.
            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
            InputStream sniffingInput = new SniffingInputStream(input, bodyStream, true);
            TlcpReader reader = new TlcpReader(sniffingInput);

            try
            {
                // The key version is a variable-length primitive, not a plain byte; any value
                // other than 1 is rejected.
                byte keyVersion = reader.readCount();

                if (keyVersion != 1)
                {
                    throw new ProtocolException(ProtocolError.UnsupportedVersion, "Unsupported symmetric key version " + keyVersion);
                }

                // Flag bits: 2 key reference, 4 encryption, 8 signature, 16 IV, 32 message digest,
                // 64 external content. For example, 0x0E sets key reference, encryption and
                // signature, the only combination that decodes successfully.
                int flags = reader.readUInt8() & 0xff;
                boolean hasKeyRef           = (flags & 2) != 0;
                boolean hasSignature        = (flags & 8) != 0;
                boolean hasIv               = (flags & 16) != 0;
                boolean hasEncryption       = (flags & 4) != 0;
                boolean hasMessageDigest    = (flags & 32) != 0;
                boolean hasExternalContent  = (flags & 64) != 0;

                if (!hasSignature && !hasEncryption && !hasMessageDigest)
                {
                    throw new ProtocolException(ProtocolError.InvalidCryptMode, "A crpyt container must be used for signature, encryption or message digest.");
                }

                // The IV, message digest and external content modes are not handled and end
                // decoding with UnsupportedOperationException.
                if (hasIv)
                {
                    throw new UnsupportedOperationException();
                }

                if (hasMessageDigest)
                {
                    throw new UnsupportedOperationException();
                }

                if (hasExternalContent)
                {
                    throw new UnsupportedOperationException();
                }

                if (hasSignature || hasEncryption)
                {
                    // If encrypted or signed, is must use a symmetric key reference.
                    if (!hasKeyRef)
                    {
                        throw new UnsupportedOperationException();
                    }
                }
                else
                {
                    throw new UnsupportedOperationException();
                }

                // IOExceptions from the body, including wrapped cipher failures, are turned into
                // an EncodingError below.
                return decodeContainerBody(reader, bodyStream, hasSignature, hasEncryption);
            }
            catch (IOException e)
            {
                throw new ProtocolException(ProtocolError.EncodingError);
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // Reads a length-prefixed key reference followed by a four-byte id, keeping the raw bytes.
    private static byte[] readKeyId(TlcpReader reader)
    {
        byte[] keyRefWithLength = readLengthPrefixed(reader);
        byte[] keyId = reader.readBytes(4);
        return Utils.concatBytes(keyRefWithLength, keyId);
    }

    // Reads a little-endian two-byte length and the data it announces, keeping the raw bytes.
    private static byte[] readLengthPrefixed(TlcpReader reader)
    {
        byte[] lengthBytes = reader.readBytes(2);
        // The length is little-endian: bytes 0x10 0x01 give 16 + 256 = 272 data bytes.
        byte[] data = reader.readBytes((lengthBytes[0] & 0xff) + ((lengthBytes[1] & 0xff) << 8));
        return Utils.concatBytes(lengthBytes, data);
    }

    /**
     * A key block is two key ids, a length-prefixed encrypted key and a four-byte id, kept as the
     * exact wire bytes so they can be looked up in the store and stored in the WrappedRecord.
     */
    private static byte[] readKeyBlock(TlcpReader reader)
    {
        byte[] ownerCertKeyRefWithLength1 = readKeyId(reader);
        byte[] ownerCertKeyRefWithLength2 = readKeyId(reader);

        byte[] encryptedKey = readLengthPrefixed(reader);

        byte[] keyId = reader.readBytes(4);

        return Utils.concatBytes(ownerCertKeyRefWithLength1, ownerCertKeyRefWithLength2, encryptedKey, keyId);
    }

    /**
     * Every field is read before the key is checked, so the container is fully consumed even when
     * null is returned for an unknown key.
     */
    private WrappedRecord decodeContainerBody(TlcpReader reader, ByteArrayOutputStream bodyStream, boolean hasSignature, boolean hasEncryption) throws IOException, ProtocolException
    {
        byte[] keyBlock = readKeyBlock(reader);

        SymmetricKey key = certificateStore.readSymmetricKey(keyBlock);
        byte[] iv = reader.readLengthPrefixed();
        byte[] encryptedData = reader.readLengthPrefixed();

        // The body bytes are captured after the encrypted data and before the signature is read,
        // so the signature covers everything up to the data but not itself.
        byte[] bodyData = hasSignature ? bodyStream.toByteArray() : null;
        byte[] signature = hasSignature ? reader.readLengthPrefixed() : null;

        if (key == null)
        {
            return null;
        }

        byte[] decryptedData = null;
        // The cipher uses the container IV read above; the record IV is not part of the decoded
        // result.
        CipherAlgorithm cipher = createCipher(key, iv);

        if (hasSignature && hasEncryption)
        {
            // Both verify signature and decrypt.
            if (hasSignature)
            {
                // The expected signature is recomputed from the key, the received body bytes and
                // the container IV, then compared in constant time.
                byte[] compareSignature = SignatureAlgorithms.getSignatureBuilder(key.getHashAlgorithm()).buildSignature(key, bodyData, iv, null);

                if (!MessageDigest.isEqual(signature, compareSignature))
                {
                    throw new ProtocolException(ProtocolError.InvalidSignature, "Signature invalid.");
                }
            }

            if (hasEncryption)
            {
                CryptoTransform decrypter = null;
                try
                {
                    decrypter = cipher.createDecrypter();
                    // A CryptoException is wrapped in an IOException, which decodeContainer
                    // reports as an EncodingError.
                    decryptedData = decrypter.doFinal(encryptedData, 0, encryptedData.length);
                }
                catch (CryptoException e)
                {
                    throw new IOException(e);
                }
            }
            else
            {
                decryptedData = encryptedData;
            }

            return new WrappedRecord(hasSignature, hasEncryption, keyBlock, decryptedData, null);
        }
        else
        {
            throw new ProtocolException(ProtocolError.Generic, "Must sign AND encrypt.");
        }
    }

    //
    // Encoding.
    //

    public void encodeContainer(OutputStream output, WrappedRecord record) throws ProtocolException
    {
        // The key is looked up from the record's own key block; an unknown key is a generic
        // protocol error.
        SymmetricKey key = certificateStore.readSymmetricKey(record.getKeyBlock());

        if (key == null)
        {
            throw new ProtocolException(ProtocolError.Generic);
        }

        // Everything is written into this buffer first, because writeBody signs the buffered bytes
        // before they reach the real output.
        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
        TlcpWriter writer = new TlcpWriter(bodyStream);

        // The key reference bit is always set; the others mirror the record. A signed and
        // encrypted record without an IV gives 2 | 4 | 8 = 0x0E.
        byte flags = (byte)(0
            | 2 // "Use symmetric key reference"
            | (record.isEncrypted() ? 4 : 0)
            | (record.isSigned() ? 8 : 0)
            | (record.getIv() != null ? 16 : 0));

        try
        {
            writer.writeCount((byte)1); // block key version
            writer.writeUInt8(flags); // flags
            // The key reference comes from the resolved key, not from the record's key block.
            writer.writeBytes(key.getKeyRef());

            writeBody(record, key, bodyStream, writer);

            bodyStream.writeTo(output);
        }
        catch (IOException e)
        {
            throw new ProtocolException(ProtocolError.EncodingError, e);
        }
    }

    private void writeBody(WrappedRecord record, SymmetricKey key, ByteArrayOutputStream bodyStream, TlcpWriter writer) throws ProtocolException
    {
        // A fresh random IV is made for each container and written before the data.
        byte[] iv = SignatureAlgorithms.createRandomIv(key.getCipherAlgorithm());
        CipherAlgorithm cipher = createCipher(key, iv);
        CryptoTransform encrypter = null;

        try
        {
            encrypter = cipher.createEncrypter();
        }
        catch (CryptoException e)
        {
            throw new ProtocolException(ProtocolError.Generic, e);
        }

        writer.writeLengthPrefixed(iv);

        byte[] signatureIv = null;
        // From version 7 the record IV, when present, follows the container IV as a
        // length-prefixed field and is not passed to the signature; below 7 it is not written and
        // goes into the signature instead.
        if (version >= 7)
        {
            // Pass-through IV.
            if (record.getIv() != null)
            {
                writer.writeLengthPrefixed(record.getIv());
            }
        }
        else
        {
            // Older versions include the record IV in the signature instead.
            signatureIv = record.getIv();
        }

        byte[] recordData = record.getData();

        // Unencrypted records are written as plain data, still length-prefixed.
        if (record.isEncrypted())
        {
            try
            {
                recordData = encrypter.doFinal(recordData, 0, recordData.length);
            }
            catch (Exception e)
            {
                throw new ProtocolException(ProtocolError.EncodingError, e);
            }
        }

        writer.writeLengthPrefixed(recordData);

        if (record.isSigned())
        {
            // The signed bytes are everything buffered so far: key version, flags, key reference,
            // container IV, any record IV and the data.
            byte[] bodyData = bodyStream.toByteArray();

            byte[] signature = SignatureAlgorithms.getSignatureBuilder(key.getHashAlgorithm()).buildSignature(key, bodyData, iv, signatureIv);

            writer.writeLengthPrefixed(signature);
        }
    }

    /**
     * Builds a cipher for the key's algorithm, with the key bytes and the given IV; the same setup
     * serves encryption and decryption.
     */
    private CipherAlgorithm createCipher(SymmetricKey key, byte[] iv) throws ProtocolException
    {
        CipherAlgorithm cipher = SignatureAlgorithms.createCipher(key.getCipherAlgorithm());
        cipher.setKey(key.getKey());
        cipher.setIv(iv);
        return cipher;
    }

    //
    // Generalization.
    //

    @Override
    public void encode(OutputStream output, Object value) throws ProtocolException
    {
        // Any value that is not a WrappedRecord fails the cast with a ClassCastException.
        encodeContainer(output, (WrappedRecord)value);
    }

    @Override
    public Object decode(InputStream input)
    {
        return decodeContainer(input);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
