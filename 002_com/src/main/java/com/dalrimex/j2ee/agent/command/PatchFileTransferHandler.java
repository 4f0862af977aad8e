/*
 * Receives a patch file carried in the request body and writes it into the patch upload directory.
 * The name and expected size come from the header, and every byte after the request's current
 * offset is the file body. A name resolving outside the directory is dropped without a reply, and
 * a body whose length differs from the size gets "Fail". A file already at that path is copied to
 * the patch backup directory and deleted before the new body is written. Success replies with the
 * name and its size from NumberFormatUtil.btyeTokb.
 */
package com.dalrimex.j2ee.agent.command;

import com.quavilix.j2ee.agent.io.IoUtils;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.NumberFormatUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PatchFileTransferHandler extends AbstractCommand {
	public static final String	PATCH_FILE_TRANSFER_NAME	= "PatchFileTransfer";
	private final int			STATE_NONE					= 0;
	private final int			STATE_DONE					= 1;

	public PatchFileTransferHandler() {
		super(PATCH_FILE_TRANSFER_NAME);
	}

	@Override
	public void execute() throws IOException {
		byte[] fail = "Fail".getBytes();
		CommonByteArrayOutput resp = null;

		try {
			String fileName = this.header.readString();
			long fileSize = this.header.readLong();

			String tobe = Config.getPatchSetUploadDir() + File.separator + fileName;
			// No reply is sent for a rejected name, only a log line.
			if (!isInsideDir(Config.getPatchSetUploadDir(), new File(tobe))) {
				Logger.info("Patch File Name Not Valid >>> " + fileName);
				return;
			}
			// e.g. a 1,200-byte packet read up to offset 200 leaves 1,000 body bytes, which must
			// equal fileSize.
			int total = this.request.packet.length - this.request.offset;
			FileOutputStream fos = null;
			try {
				// A size mismatch replies "Fail" and nothing is written. Any earlier file is left
				// in place.
				if (fileSize != (total)) {
					Logger.info("Patch File Size Not Valid Warnning >>>");
					resp = new CommonByteArrayOutput();
					resp.writeText(new String(fail));
					this.response.write(resp, true);
					super.sendResponse(this.response.toByteArray());
					return;
				}

				// The backup and delete run before anything is written, so a write failure after
				// this leaves the old file only in the backup directory.
				this.backupAndDeleteDuplicate(tobe);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(this.request.packet, this.request.offset, total);
				fos = new FileOutputStream(tobe);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				byte[] buffer = baos.toByteArray();

				bos.write(buffer);
				bos.flush();
				// Closing bos also closes fos; the finally block closes fos again through IoUtils.
				bos.close();
				Logger.info("AgentPatchFileTransfer >>>");
				Logger.info("FileName=" + fileName + ",fileSizeRead=" + total);

				resp = new CommonByteArrayOutput();
				resp.writeText(new String(fileName + "(" + NumberFormatUtil.btyeTokb(total) + "kb)"));
				this.response.write(resp, true);
				super.sendResponse(this.response.toByteArray());

			} catch (IOException e) {
				Logger.error("AgentPatchFileTransfer :" + e.getMessage());
				super.sendResponse(this.response.write(new CommonByteArrayOutput().writeText(new String(fail)), true).toByteArray());
			} catch (Exception e) {
				Logger.error("AgentPatchFileTransfer :" + e.getMessage());
			} finally {
				IoUtils.closeOutputStream(fos);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		File base = new File(baseDir + File.separator).getCanonicalFile();
		for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the target's parent directory and, for each entry equal to the target, copies it to
	 * the backup directory under its name plus "." and a timestamp, then deletes it. If the
	 * directory cannot be listed, listFiles returns null and the loop throws, which execute logs
	 * without replying.
	 */
	private void backupAndDeleteDuplicate(String tobe) {
		File target = new File(tobe);
		String dir = target.getParent();
		File[] files = new File(dir).listFiles();
		for (int i = 0; i < files.length; i++) {
			// Compared as files, so a doubled separator in the target path still matches.
			String chkstr = files[i].getPath();
			if (target.equals(files[i])) {
				try {
					String backupDupFileName = Config.getPatchBackUPDir() + File.separator + files[i].getName() + "." + Util.convertTimeToYYYYMMDDHHMMStr(System.currentTimeMillis());
					Util.copyFile(chkstr, backupDupFileName);
					File f = new File(chkstr);
					if (f.exists()) {
						f.delete();
					}
					Logger.info("Patch Set Duplicate File >>> ");
					Logger.info(" AS-IS " + chkstr);
					Logger.info(" TO-BE " + backupDupFileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
