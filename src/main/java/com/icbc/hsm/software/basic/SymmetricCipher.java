/*
 * Runs one symmetric cipher operation. The engine (AES, DES, DESede or SM4), the mode and the
 * padding are each chosen by a case-insensitive name, and the data is either a whole byte array or
 * a stream read in 4096-byte chunks. Both entry methods first convert the key with Helper.toBCkey.
 * They then wrap the engine in the chosen mode and attach the IV where one is given. Finally they
 * wrap the result in a buffered or padded cipher and run init, processBytes and doFinal on it.
 * getCheckValue encrypts one all-zero block through blockCipher in ECB with no padding.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.DataLengthException;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CFBBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.GCMBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.OFBBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.BlockCipherPadding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.X923Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

public class SymmetricCipher {

	private SymmetricCipher() {}
	
	/**
	 * AES/DES/DESede/SM4  CBC/ECB/CFB/OFB/GCM   NoPadding/PKCS5/PKCS7/X9.23 
	 * @param algorithm
	 * @param ciphermode
	 * @param padding
	 * @param forEncryption
	 * @param keyparm
	 * @param iv
	 * @param input
	 * @return
	 * @throws Exception  
	 */
	public static byte[] blockCipher(String algorithm,String ciphermode,String padding,boolean forEncryption,CipherParameters keyparm,byte[] iv, byte[] input) throws Exception {
		//检查key
		CipherParameters bckey=Helper.toBCkey(keyparm);
		// Starts as the bare key and is replaced by a ParametersWithIV when the mode takes an IV;
		// this is the value that bcipher.init receives.
		CipherParameters pbckey=bckey;//含iv的参数
		BlockCipher cipher=null;
		if("AES".equalsIgnoreCase(algorithm)) {
			cipher=new AESEngine();
		}else if("DES".equalsIgnoreCase(algorithm)) {
			cipher=new DESEngine();
		}else if("DESede".equalsIgnoreCase(algorithm)) {
			cipher=new DESedeEngine();
		}else if("SM4".equalsIgnoreCase(algorithm)) {
			cipher=new SM4Engine();
		}else {
			throw new ParmErrorException("Cipher Algorithm Name error:"+algorithm);
		}
		// Read before the mode wrapper replaces cipher, so it is the engine's size and sets the
		// required IV length: 16 for AES and SM4, 8 for DES and DESede.
		int blockSize=cipher.getBlockSize();
		if("CBC".equalsIgnoreCase(ciphermode)) {
			cipher=new CBCBlockCipher(cipher);
			if(iv==null) {
				// CBC given no IV uses an all-zero IV of blockSize bytes, so the first plaintext
				// block is chained with zeros.
				byte[] zbiv=new byte[blockSize];
				pbckey=new ParametersWithIV(bckey,zbiv);
			}else {
				if(iv.length!=blockSize) {
					throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
				}else {
					pbckey=new ParametersWithIV(bckey, iv);
				}
			}
		}else if("ECB".equalsIgnoreCase(ciphermode)) {
			//Nothing to do
		}else if("CFB".equalsIgnoreCase(ciphermode)) {
			// The 8 is a feedback size in bits, so this CFB wrapper works one byte at a time. With
			// no IV, pbckey stays the bare key.
			cipher=new CFBBlockCipher(cipher, 8);
			if(iv==null) {
				//nothing to do
			}else {
				if(iv.length==blockSize) {
					pbckey=new ParametersWithIV(bckey, iv);
				}else {
					throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
				}
			}
		}else if("OFB".equalsIgnoreCase(ciphermode)) {
			cipher=new OFBBlockCipher(cipher, 8);
			if(iv==null) {
				//nothing to do
			}else {
				if(iv.length==blockSize) {
					pbckey=new ParametersWithIV(bckey, iv);
				}else {
					throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
				}
			}
		}else if("GCM".equalsIgnoreCase(ciphermode)) {
			// GCM returns early and skips the padding step below. The tag is appended or checked
			// inside doFinal, and a null multiplier selects the library's default one.
			GCMBlockCipher gcmcipher=new GCMBlockCipher(cipher,null);
            gcmcipher.init(forEncryption,new ParametersWithIV(bckey, iv));
            byte[] out=new byte[gcmcipher.getOutputSize(input.length)];
            // doFinal writes at the offset returned by processBytes, right after the bytes that
            // processBytes already produced.
            gcmcipher.doFinal(out, gcmcipher.processBytes(input, 0, input.length, out, 0));
            return out;
		}else {
			throw new ParmErrorException("Cipher Algorithm Mode error:"+ciphermode);
		}
		
		//padding mode && cipher ready
		BufferedBlockCipher bcipher=null;
		if("NOPadding".equalsIgnoreCase(padding)){
			// cipher is now the mode wrapper, so this checks its block size. That is 16 or 8 for
			// ECB and CBC, but 1 for the 8-bit CFB and OFB wrappers, where any length passes.
			if(input.length%cipher.getBlockSize()!=0) {
				throw new DataLengthException("data not block size aligned: data len:"+input.length+"; block size:"+cipher.getBlockSize());
			}else {
				bcipher=new BufferedBlockCipher(cipher);
			}
		}else if("PKCS5Padding".equalsIgnoreCase(padding)) {
			// PKCS5Padding and PKCS7Padding both map to PKCS7Padding, which pads up to the wrapped
			// cipher's block size.
			BlockCipherPadding pad=new PKCS7Padding();
			bcipher=new PaddedBufferedBlockCipher(cipher,pad);
		}else if("PKCS7Padding".equalsIgnoreCase(padding)){
			BlockCipherPadding pad=new PKCS7Padding();
			bcipher=new PaddedBufferedBlockCipher(cipher,pad);
		}else if("X9.23".equalsIgnoreCase(padding)){
			BlockCipherPadding pad=new X923Padding();
			// With a random source set, X9.23 fills the pad bytes with random data and puts the
			// pad count in the last byte.
			pad.init(new SecureRandom());
			bcipher=new PaddedBufferedBlockCipher(cipher,pad);
		}else {
			throw new ParmErrorException("Cipher Algorithm Padding error:"+padding);
		}
		//begin encryption/decryption
		bcipher.init(forEncryption, pbckey);
		// getOutputSize is an upper bound. On padded decryption the real length is known only
		// after doFinal strips the pad; for example, 32 AES/PKCS7 bytes whose last block is all
		// padding yield 16.
		int outLen = bcipher.getOutputSize(input.length);
		byte[] output = new byte[outLen];
		int tmpOutLen;
		try {
			tmpOutLen = bcipher.processBytes(input, 0, input.length, output, 0);
			// doFinal flushes the buffered last block and adds or strips padding; its byte count
			// is added to what processBytes wrote.
			tmpOutLen += bcipher.doFinal(output, tmpOutLen);
			
		} catch (Exception e) {
			throw e;
		}
		
		bcipher.reset();
		// drop unused tail bytes, e.g. padding removed on decryption
		if(tmpOutLen<output.length) {
			byte[] trimmed=new byte[tmpOutLen];
			System.arraycopy(output, 0, trimmed, 0, tmpOutLen);
			return trimmed;
		}
		return output;
	}
	
	/**
	 * Uses the same engine, mode and padding choices as blockCipher, but has no GCM branch. It
	 * reads input to end of stream, writes output as it is produced, and returns the number of
	 * input bytes read.
	 */
	public static Long streamCipher(String algorithm,String ciphermode,String padding,boolean forEncryption,CipherParameters keyparm,byte[] iv, InputStream input, OutputStream output) throws Exception {
		
		//检查key
		CipherParameters bckey=Helper.toBCkey(keyparm);
		CipherParameters pbckey=bckey;//含iv的参数
		BlockCipher cipher=null;
		if("AES".equalsIgnoreCase(algorithm)) {
			cipher=new AESEngine();
		}else if("DES".equalsIgnoreCase(algorithm)) {
			cipher=new DESEngine();
		}else if("DESede".equalsIgnoreCase(algorithm)) {
			cipher=new DESedeEngine();
		}else if("SM4".equalsIgnoreCase(algorithm)) {
			cipher=new SM4Engine();
		}else {
			throw new ParmErrorException("Cipher Algorithm Name error:"+algorithm);
		}
		int blockSize=cipher.getBlockSize();
		if("CBC".equalsIgnoreCase(ciphermode)) {
			cipher=new CBCBlockCipher(cipher);
			if(iv==null) {
				byte[] zbiv=new byte[blockSize];
				pbckey=new ParametersWithIV(bckey,zbiv);
			}else {
				if(iv.length!=blockSize) {
					throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
				}else {
					pbckey=new ParametersWithIV(bckey, iv);
				}
			}
		}else if("ECB".equalsIgnoreCase(ciphermode)) {
			//Nothing to do
		}else if("CFB".equalsIgnoreCase(ciphermode)) {
			cipher=new CFBBlockCipher(cipher, 8);
			if(iv==null) {
				//nothing to do
			}else {
				if(iv.length==blockSize) {
					pbckey=new ParametersWithIV(bckey, iv);
				}else {
					throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
				}
			}
		}else if("OFB".equalsIgnoreCase(ciphermode)) {
			cipher=new OFBBlockCipher(cipher, 8);
			if(iv==null) {
				//nothing to do
			}else {
				if(iv.length==blockSize) {
					pbckey=new ParametersWithIV(bckey, iv);
				}else {
					throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
				}
			}
		}else {
			throw new ParmErrorException("Cipher Algorithm Mode error:"+ciphermode);
		}
		
		//padding mode && cipher ready
		BufferedBlockCipher bcipher=null;
		if("NOPadding".equalsIgnoreCase(padding)){
			bcipher=new BufferedBlockCipher(cipher);
		}else if("PKCS5Padding".equalsIgnoreCase(padding)) {
			BlockCipherPadding pad=new PKCS7Padding();
			bcipher=new PaddedBufferedBlockCipher(cipher,pad);
		}else if("PKCS7Padding".equalsIgnoreCase(padding)){
			BlockCipherPadding pad=new PKCS7Padding();
			bcipher=new PaddedBufferedBlockCipher(cipher,pad);
		}else if("X9.23".equalsIgnoreCase(padding)){
			BlockCipherPadding pad=new X923Padding();
			pad.init(new SecureRandom());
			bcipher=new PaddedBufferedBlockCipher(cipher,pad);
		}else {
			throw new ParmErrorException("Cipher Algorithm Padding error:"+padding);
		}
		//begin encryption/decryption
		bcipher.init(forEncryption, pbckey);
		int outLen=0;
		Long len=new Long(0);
		int bs=4096;
		// outbuf is sized by getOutputSize for one full 4096-byte chunk. The same buffer also
		// receives the output of doFinal.
		outLen = bcipher.getOutputSize(bs);
		byte[] inbuf=new byte[bs];
		byte[] outbuf = new byte[outLen];
		int rlen;
		int olen;
		try {
			// read may return fewer than bs bytes, and only rlen are passed on. olen can be 0
			// while the cipher still holds a partial block.
			while((rlen=input.read(inbuf, 0,bs))!=-1) {
				olen=bcipher.processBytes(inbuf, 0, rlen, outbuf, 0);
				len+=rlen;
				if(olen>0) {
					output.write(outbuf, 0, olen);
				}
			}
			// the stream's length is known only once it has been read
			if("NOPadding".equalsIgnoreCase(padding) && len%cipher.getBlockSize()!=0) {
				throw new DataLengthException("input stream data not block size aligned: data len:"+len+"; block size:"+cipher.getBlockSize());
			}
			// doFinal writes the last block, with padding added or removed, from the start of
			// outbuf because earlier output has already gone to the stream.
			olen=bcipher.doFinal(outbuf, 0);
			if(olen>0) {
				output.write(outbuf, 0, olen);
			}
		}catch(Exception e) {
			// Resetting before the rethrow drops data the cipher has buffered; bytes already
			// written to output stay written.
			bcipher.reset();
			throw e;
		}
		bcipher.reset();
		return len;
	}
	
	/**
	 * 用密钥以ECB无填充方式加密一个全0分组
	 * @param algorithm
	 * @param parms
	 * @return
	 * @throws Exception
	 */
	public static byte[] getCheckValue(String algorithm,CipherParameters parms) throws Exception {
		
		// buf is sized to the algorithm's block size, 16 bytes for SM4 and AES and 8 for DES and
		// DESede; any other name leaves it null.
		byte[] buf=null;
		if("SM4".equalsIgnoreCase(algorithm)){
			buf=new byte[16];
		}
		if("AES".equalsIgnoreCase(algorithm)) {
			buf=new byte[16];
		}
		if("DES".equalsIgnoreCase(algorithm)) {
			buf=new byte[8];
		}
		if("DESede".equalsIgnoreCase(algorithm)) {
			buf=new byte[8];
		}
		if(buf==null) {
			throw new ParmErrorException("key type error!");
		}
		
		// ECB takes no IV, so null is passed. A block-sized input with no padding gives exactly
		// one block, for example 16 bytes for AES.
		return blockCipher(algorithm, "ECB", "NOPADDING", true, parms, null, buf);
	
	}
	
}
