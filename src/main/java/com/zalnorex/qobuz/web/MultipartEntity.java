/*
 * Builds a multipart/form-data request body entirely in memory. Each addPart call appends one
 * part, opened by a boundary line, to a shared byte buffer. The closing boundary is appended
 * lazily, the first time getContent or writeTo asks for the bytes, and mFinalized keeps it from
 * being written twice. Because the whole body is held as bytes, the entity can be read repeatedly
 * and is not streaming.
 */
package com.zalnorex.qobuz.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.acra.ACRA;
import org.apache.http.entity.AbstractHttpEntity;

public class MultipartEntity extends AbstractHttpEntity{

	private static final String 
		BOUNDARY = "123456789LOLOLOL" ,
		FINAL_BOUND = "--" + BOUNDARY + "--\r\n" ;

	/**
	 * Accumulates every part in the order added; finalizeEntity later appends the closing boundary
	 * to it.
	 */
	private final ByteArrayOutputStream mData = new ByteArrayOutputStream() ;
	private boolean mFinalized = false ; 
	private int mPartCount = 0 ;


	public MultipartEntity(){
		setContentType("multipart/form-data; boundary=" + BOUNDARY) ;
	}



	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return new ByteArrayInputStream(finalizeEntity());
	}

	@Override
	public long getContentLength() {
		// Before finalization the closing boundary is not yet in the buffer, so its length is
		// added to predict the final size: 200 buffered bytes plus the 22-byte closing boundary
		// give 222, the same total finalizeEntity will produce.
		return mFinalized ? mData.toByteArray().length : mData.toByteArray().length + FINAL_BOUND.getBytes().length;
	}

	public int getPartCount(){
		return mPartCount ; 
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		outstream.write(finalizeEntity());
		outstream.flush();
	}

	/**
	 * Writes a text field as boundary line, Content-Disposition header, blank line, value and
	 * CRLF. On an IOException the error is reported, no exception is thrown and the part is not
	 * counted.
	 */
	public void addPart(String paramName, String paramValue){
		try {
			StringBuffer buf = new StringBuffer() ;
			buf.append("--"+ BOUNDARY +"\r\n") ;
			buf.append("Content-Disposition: form-data; name=\"" + paramName + "\"\r\n");
			buf.append("\r\n") ;
			buf.append(paramValue) ;
			buf.append("\r\n") ;
			mData.write(buf.toString().getBytes());
			mData.flush();
			mPartCount++ ;
		} catch (IOException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleException(e);
		}
	}

	public void addPart(String paramName, File file, String fileType){
		try {
			StringBuffer buf = new StringBuffer() ;
			buf.append("--"+ BOUNDARY +"\r\n") ;
			buf.append("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\""+file.getName()+"\"\r\n");
			buf.append("Content-Type: "+fileType+"\r\n") ;
			buf.append("\r\n") ;
			mData.write(buf.toString().getBytes());

			FileInputStream fileInputStream = new FileInputStream(file);     
			InputStreamReader file_reader = new InputStreamReader(fileInputStream);                      
			byte[] buffer = new byte[4096];
			int bytesRead = 0 ; 

			// Copies the file in 4096-byte chunks straight from the byte stream until read returns
			// -1.
			while (true) {

				bytesRead = fileInputStream.read(buffer);
				if (-1 == bytesRead) {
					file_reader.close();
					break;
				}
				mData.write(buffer, 0, bytesRead);
			}

			// The trailing CRLF ends the file data before the next boundary line or the closing
			// boundary.
			mData.write("\r\n".getBytes());
			mData.flush();
			mPartCount++ ;
		} catch (IOException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleException(e);
		}
	}


	/**
	 * Can be called repeatedly: only the first call appends the closing boundary, and each call
	 * returns a fresh copy of the same bytes.
	 */
	protected byte[] finalizeEntity() throws IOException{
		if(!mFinalized){
			mData.write(FINAL_BOUND.getBytes());
			mData.flush();
		}
		mFinalized = true ;
		byte[] result = mData.toByteArray();
		return result ;
	}

	@Override
	protected void finalize() throws Throwable {
		if(mData != null){
			mData.close();
		}
		super.finalize();
	}

}
