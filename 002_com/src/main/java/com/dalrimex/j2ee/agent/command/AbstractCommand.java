package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.codec.DataReader;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.net.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 모든 커멘드를 처리하는 추상화 뷸은 추상클래스임 처리용 네트워크 클래스로서 커멘드 실행결과를 재전송하는 방식으로 처리함
 */
public abstract class AbstractCommand extends Packet {
	/**
	 * 커멘드 바이너리 데이터
	 */
	protected byte[] data;
	/**
	 * Command 이름
	 */
	protected String commandName;
	/**
	 * 요청 패킷
	 */
	protected ProtocolPacket request = null;
	/**
	 * 응답 결과를 생성하는 Packet 생성기
	 */
	protected CommonByteArrayOutput response;
	/**
	 * 요청 패킷을 읽기 위한 객체
	 */
	protected DataReader header;

	public static final int RESPONSE_FLAG = 0x1;

	public AbstractCommand(String commandName) {
		this.commandName = commandName;
		response = new CommonByteArrayOutput();
	}

	/**
	 * 커맨드 수행후 처리를 위한 추상 매소드
	 */
	public abstract void execute() throws IOException;

	/**
	 * 응답을 전송함
	 */
	protected void sendResponse(byte[] body) throws IOException {
		// A null or empty body sends nothing, so a command that builds no body leaves the
		// requester without any reply.
		if (body == null || body.length == 0) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			{
				// request의 protocolType에 +가 있으면 커맨드명을 + 이후 부분으로 바꿈
				int pos = request.protocolType.indexOf("+");
				// A protocolType such as "X+Y" turns commandName into "+Y". This runs after
				// setRequest has already written the old name into the response header, so only
				// later uses of commandName see the change.
				if (pos > -1) {
					String restProtocol = request.protocolType.substring(pos + 1);
					commandName = "+" + restProtocol;
				}
			}
			{
				// request의 server와 자신의 server가 일치하는 경우에만 응답함.
				String requestServer = request.hostName + Integer.toString(request.port);
				String secuLogicServer = Config.secuLogicIp + Integer.toString(Config.secuLogicTcpCommPort);
				String selfServer = Config.serverIP + Integer.toString(Config.serverTcpCommPort);
				if (requestServer.equals(selfServer) == false) {
					return;
				}
			}

			MainServer.commandTcpRecevierThread.put(buildPacket(Config.agentID, "J2EEAGT0_3.0C",
					"CommandResponse", body));
			Logger.info(">> Quavilix Server Response ");

		} catch (Exception e) {
			// Send failures, including a request that was never set, are logged and not thrown, so
			// execute callers never see them.
			Logger.error("Command sendResponse Error" + Util.excpetionToStacktraceString(e));
		} finally {
			out.close();
		}
	}

	/**
	 * Must be called before execute. sendResponse reads request, and the response header (a string
	 * read from the request, RESPONSE_FLAG, then the command name) is written here ahead of any
	 * body a subclass appends.
	 */
	public void setRequest(ProtocolPacket request) {
		this.request = request;
		this.header = new DataReader(this.request.packet, this.request.offset);

		try {
			this.response.writeText(header.readString());
			this.response.writeDecimal(RESPONSE_FLAG);
			this.response.writeText(this.commandName);
		} catch (IOException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}

	@Override
	public byte[] toPacket() throws IOException {
		//No usage
		return null;
	}
}
