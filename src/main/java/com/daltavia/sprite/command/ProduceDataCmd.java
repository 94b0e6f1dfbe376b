/*
 * Generates bulk test data for timing. A fixed text message, a fixed call record and a populated
 * contact are built once in the constructor. execute then inserts each of them as many times as
 * the current DataSize mode says, sending a progress message to the client after every insert.
 * Each of the three phases is timed on its own, the timings are logged, and one success result is
 * sent at the end. Call setMode before execute to use counts other than the NORMAL ones.
 */
package com.daltavia.sprite.command;

import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.CallRecord;
import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactGroup;
import com.daltavia.sprite.contact.Email;
import com.daltavia.sprite.contact.Event;
import com.daltavia.sprite.contact.ImEntry;
import com.daltavia.sprite.contact.Nickname;
import com.daltavia.sprite.contact.Name;
import com.daltavia.sprite.contact.BasicOrganization;
import com.daltavia.sprite.contact.Phone;
import com.daltavia.sprite.contact.Relation;
import com.daltavia.sprite.contact.Sms;
import com.daltavia.sprite.contact.Website;
import com.daltavia.sprite.helper.CallLogAPI;
import com.daltavia.sprite.helper.ContactAPI;
import com.daltavia.sprite.helper.SmsApi;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个生成各种数据的类，用来做性能分析，<br>
 * 能够修改数据的数量
 *
 */
public final class ProduceDataCmd extends ClientCommand {

	/**
	 * 每次产生的数据的大小
	 */
	private DataSize mode = DataSize.NORMAL;
	/**
	 * 一条短信
	 */
	private Sms smsData;
	/**
	 * 一条通话记录
	 */
	private CallRecord callLogData;
	/**
	 * 一个联系人
	 */
	private Contact contactData;
	
	/**
	 * 构造函数，初始化工作都在这里完成
	 * @param reqid 命令ID
	 */
	public ProduceDataCmd(final int reqid) {
		// timeoutMillis is assigned after super(reqid) runs, so the one-minute value (60 × 1000 =
		// 60 000 ms) replaces anything the superclass constructor set.
		super(reqid);
        
		//这里设置命令超时时间1分钟
		timeoutMillis = 60 * 1000;
		
        // Init sms
        final long now = System.currentTimeMillis();
        
        // Built once and reused: every pass of the SMS loop in execute inserts this same object,
        // so all generated messages carry the timestamp taken just above.
        smsData = new Sms(
        		"+8610000000001",
                now,
                0,
                1,
                -1,
                1,
                "10个汉字，试试看，行不",
                "70个汉字，140个字节，哈哈哈哈哈哈哈哈哈，哈哈哈哈哈哈哈哈哈，哈哈哈哈哈哈哈哈哈，哈哈哈哈哈哈哈哈哈，哈哈哈哈哈哈哈哈哈，哈哈哈哈哈哈哈哈哈，",
                "+8613800755500");

        // Init callLogs
        final long now1 = System.currentTimeMillis();

        // Likewise one call record, inserted unchanged on every pass of the call-log loop.
        callLogData = new CallRecord(
                "10000000001",
                now1,
                7200,
                0,
                1,
                "哈哈哈",
                3,
                "王强");

        // Init contacts
		contactData = new Contact();

		// The contact loop in execute overwrites this display name on every pass with 李梅 followed
		// by the loop index.
		contactData.setDisplayName("李梅梅");
	
		contactData.setStarred(Integer.parseInt("1"));
		if("梅梅".equals("") || "李".equals("") || "李".equals(""))
			contactData.setName(new Name("李梅梅", "梅梅", "李", "灭有"));
		// Most collections get two entries, so each generated contact carries several phones,
		// addresses, emails, groups, nicknames, IM entries, notes, organizations and relations,
		// plus one event and one website.
		contactData.addPhone(new Phone("10000000002", 2,
				"hahaha", 0));
		contactData.addPhone(new Phone("10000000003", 2,
		"xixixi", 1));
		contactData.addAddress(new Address("15fd22",
				"示例路1号", "呼和浩特市", "内蒙古省", "15000",
				"中国", "1", "22", 0));
		contactData.addAddress(new Address("15fd22",
				"哈哈哈嘻嘻嘻哈哈", "呼和浩特市", "内蒙古省", "15000",
				"中国", "1", "22", 1));
		contactData.addEmail(new Email("user1@mail.example",
				"1", "dfadfda", 0));
		contactData.addEmail(new Email("user2@mail.example",
				"1", "dfadfda", 1));
		contactData.addGroup(new ContactGroup("朋友", "hhahah", 4));
		contactData.addGroup(new ContactGroup("亲人", "hhahah", 4));
		contactData.addNickname(new Nickname("木瓜", 1,"ddfafd"));
		contactData.addNickname(new Nickname("哈哈", 1,"ddfafd"));
		
		contactData.addIm(new ImEntry("51431343134", "0", "dfdadfa",0));
		contactData.addIm(new ImEntry("5143134fdas2", "0", "dfdadfa",0));
		
		contactData.addEvent(new Event("1970-01-01",0,"ffff"));

		
		contactData.addNote("fdadfafdadfadfafdadfaefwfdsfadfadafdas");
		contactData.addNote("fdadfafdadfadfafdadfaefwfdsfadfadafdas");
		
		contactData.addOrganization(new BasicOrganization("示例公司","hha","fdafdafda",0,1));
		contactData.addOrganization(new BasicOrganization("示例公司哈哈","hha","fdafdafda",0,1));

		contactData.addRelation(new Relation("朋友",0,"fdadfa"));
		contactData.addRelation(new Relation("哈哈",0,"fdadfa"));
		contactData.addWebsite(new Website("http://www.blog.example/user","fdafdadfa",0));
		
		
	}


	/**
	 * 返回命令的名称
	 */
	@Override
	public String getCommandName() {
		return "Produce data cmd";
	}

	/**
	 * 设置入口函数，用来生成什么样大小的数据
	 * @param mode 数据大小
	 */
	public void setMode(DataSize mode) {
		// Takes effect on the next execute, whose loops read smsCount, contactCount and
		// callLogCount from this mode.
		this.mode = mode;
	}
	
	/**
	 * 生成各种数据，并返回成功
	 */
	@Override
	protected void execute(ClientSession session) {
		// The phases run in the order SMS, contacts, call logs, and startTime is reset before each
		// one so each is timed alone.
		long startTime = System.currentTimeMillis();
		//生成短信
		for(int i = 1; i<=mode.smsCount; i++)
		{
			SmsApi.getInstance().insertSms(smsData);
			
			reportProgress("smses", i, mode.smsCount);	
		}
		// Milliseconds are scaled to float seconds: 2500 ms for 100 messages gives 2.5 s, or 0.025
		// s per sms. With a count of zero the per-item division gives NaN or Infinity and does not
		// throw, because it is float arithmetic.
		float smsTime = (System.currentTimeMillis() - startTime)*1.0f / 1000;
		String smsResult = "Insert " + mode.smsCount + " smses consumes " + smsTime + " seconds   "+smsTime/mode.smsCount+"   seconds per sms";
		
		//生成联系人	
		startTime = System.currentTimeMillis();
		List<Contact> contacts = new ArrayList<Contact>();
		
		// Queueing is bracketed by ContactAPI stop() before the loop and start() after it, the
		// same sequence RestoreCmd uses when restoring contacts.
		ContactAPI.getInstance().stop();
		
		for(int i = 1; i<=mode.contactCount; i++)
		{
			// The same Contact instance is passed on every pass, with only its display name
			// changed, e.g. 李梅1, 李梅2.
			contactData.setDisplayName("李梅" + i);
			try {
				ContactAPI.getInstance().queueContact(contactData);
			} catch (InterruptedException e) {
				// An interrupted queue call (the router stopped the command) ends it: the contacts
				// queued so far are still written, and nothing more is reported.
				Logger.logErrorWithModule("ProduceDataCmd", e.getMessage());
				ContactAPI.getInstance().start();
				return;
			}
			
			reportProgress("contatcs", i, mode.contactCount);
		}
		
		ContactAPI.getInstance().start();
		
		float contactTime = (System.currentTimeMillis() - startTime)*1.0f / 1000;
		String contactResult = "Insert " + mode.contactCount + " contacts consumes " + contactTime + " seconds   "+ contactTime/mode.contactCount + "    seconds per contact";
		
		//生成通话记录
		startTime = System.currentTimeMillis();
		for(int i = 1; i<=mode.callLogCount; i++)
		{
			CallLogAPI.getInstance().insertCallLog(callLogData);
			
			reportProgress("calllogs", i, mode.callLogCount);
			
		}
		float callLogTime = (System.currentTimeMillis() - startTime)*1.0f / 1000;
		String callLogResult = "Insert " + mode.callLogCount + " calllogs consumes " + callLogTime + " seconds   "+callLogTime/mode.callLogCount+"    seconds per calllogs";
		
		//输出统计信息
		Logger.logDebugWithModule("ProduceDataCmd", smsResult);
		Logger.logDebugWithModule("ProduceDataCmd", contactResult);
		Logger.logDebugWithModule("ProduceDataCmd", callLogResult);	
		//返回成功
		StringBuffer messageBuffer = new StringBuffer();
		// Builds <cmdresult name=" ProduceData" result="true"></cmdresult>; the name comes from
		// toString, leading space included.
		messageBuffer.append("<" + "cmdresult"
				+ " name=\"" + this + "\""
				+ " result=\""+Boolean.toString(true)+"\"" + ">")
				.append("</" + "cmdresult" + ">");
		
		
		sendMessage(messageBuffer.toString(), true);
		
		

	}

	/**
	 * Sends one progress message per call, such as <progresses name=" ProduceData"><smses
	 * num="100" count="3"></smses></progresses> for the third of 100 messages. execute calls this
	 * after every insert, so N records produce N messages; RestoreCmd instead batches its progress
	 * through RestoreReportThread.
	 */
	private void reportProgress(String type, int cur, int total) {

		StringBuffer messageBuffer = new StringBuffer();
		messageBuffer.append(
				"<" + "progresses" + " name=\""
						+ this + "\""
						+ ">")
				.append("<" + type + " " + "num=\"" + total
						+ "\"" + " " + "count=\"" + cur + "\"" + ">")
				.append("</" + type + ">").append(
						"</" + "progresses"
								+ ">");

		sendMessage(messageBuffer.toString(), false);

	}
	
	/**
	 * 返回描述
	 */
	@Override
	public String toString() {
		// Also appears as the name attribute of every message this command sends.
		return " ProduceData";
	}


}
