package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.hp.android.tanggang.activity.SendedExpressDetailActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28: my sent parcels: one's detail, cancelling one still waiting for pickup, deleting a sent one. */
@RunWith(RobolectricTestRunner.class)
public class J28SentParcelsTest {

	@Test
	public void aWaitingParcelIsCancelledAndASentOneDeleted() throws Exception {
		StubServer s = App.server();
		Activity my = J25ParcelsWaitingTest.myParcels("13800000001");
		App.click(my, R.id.tab1_field);
		assertTrue(J25ParcelsWaitingTest.settled(my));
		final ListView list = (ListView) my.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 2));
		assertEquals("已发件", J25ParcelsWaitingTest.rowText(list, 0, R.id.state));
		assertEquals("收件人:王芳", J25ParcelsWaitingTest.rowText(list, 1, R.id.detail));
		assertEquals("待收件", J25ParcelsWaitingTest.rowText(list, 1, R.id.state));

		J25ParcelsWaitingTest.tapRow(list, 1);
		Activity detail = App.next();
		assertTrue(detail instanceof SendedExpressDetailActivity);
		assertEquals("顺丰速运(园区网点)", J05NewDeviceTest.text(detail, R.id.express_company));
		assertEquals("上海市浦东新区世纪大道100号", J05NewDeviceTest.text(detail, R.id.recivier_address));
		detail.finish();

		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.cancel_btn);
		assertTrue(App.waitFor(() -> "已取消".equals(J25ParcelsWaitingTest.rowText(list, 1, R.id.state))));
		assertEquals("F", J26DoorDeliveryTest.find(s, "outExpresses", "expNo", "OE000001").get("expStatus").getAsString());
		assertEquals("D", J26DoorDeliveryTest.workOrder(s, "WE000001").get("workOrderStatus").getAsString());

		J25ParcelsWaitingTest.clickInRow(list, 0, R.id.delete_btn);
		assertTrue(J25ParcelsWaitingTest.rows(list, 1));
		assertEquals("收件人:王芳", J25ParcelsWaitingTest.rowText(list, 0, R.id.detail));
		assertEquals("E", J26DoorDeliveryTest.find(s, "outExpresses", "expNo", "OE000002").get("expStatus").getAsString());
	}
}
