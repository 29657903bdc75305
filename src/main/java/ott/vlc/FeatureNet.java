/*
 * Downloads an HTTPS resource to a file under a byte limit, following redirects by hand so that
 * every hop is checked for HTTPS.
 */
package ott.vlc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The loop allows four requests, so at most three redirects are followed; a fourth redirect ends
 * in the redirect-limit error.
 */
final class FeatureNet{static void download(String u,File out,long max)throws Exception{URL url=new URL(u);for(int i=0;i<4;i++){
 if(!"https".equals(url.getProtocol()))throw new IOException("HTTPS required");HttpURLConnection c=(HttpURLConnection)url.openConnection();
 c.setInstanceFollowRedirects(false);
 c.setUseCaches(false);
 c.setRequestProperty("Cache-Control","no-cache");
 c.setConnectTimeout(10000);c.setReadTimeout(20000);c.setRequestProperty("User-Agent","OTT-TV/29");c.setRequestProperty("Accept-Encoding","identity");
 try{int code=c.getResponseCode();if(code==301||code==302||code==303||code==307||code==308){String loc=c.getHeaderField("Location");
  // A declared length over max fails before reading; an unknown length of -1 passes, and the
  // running total then enforces the limit.
  if(loc==null)throw new IOException("redirect");url=new URL(url,loc);continue;}if(code!=200)throw new IOException("HTTP "+code);if(c.getContentLength()>max)throw new IOException("size");
  try(InputStream in=c.getInputStream();FileOutputStream out2=new FileOutputStream(out)){byte[] b=new byte[32768];long total=0;int n;while((n=in.read(b))!=-1){total+=n;if(total>max)throw new IOException("size");out2.write(b,0,n);}}
  return;
 }finally{c.disconnect();}}throw new IOException("redirect limit");}}
