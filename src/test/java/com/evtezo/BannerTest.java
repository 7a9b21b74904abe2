package com.evtezo;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** The banner rotation, which the first join of this host starts. */
public class BannerTest extends ChatTest {

	@BeforeClass
	public static void start() throws Exception {
		emptyDatabase();
		sql("INSERT INTO rooms (id, name, c_id) VALUES (?, ?, ?), (?, ?, ?)", 60, "lobby", 0, 61, "corner", 60);
		sql("INSERT INTO ads_contracts (id, active) VALUES (?, ?)", 1, 1);
		sql("INSERT INTO ads_baners (id, contract_id, btype, text, text_color, background_color, path, url, `groups`, gender, place,"
				+ " active, start, stop, impressions, clicks) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, UNIX_TIMESTAMP() - ?, ?, ?, ?)",
				5, 1, 2, "Sale", "#000000", "#ffffff", "sale.png", "shop.html", "all", "f", 3, 1, 60, 0, 10, -1);
		sql("INSERT INTO ads_room (banner_id, room_id) VALUES (?, ?)", 5, 60);
		// this hour and the next, should the hour turn during the test
		sql("INSERT INTO ads_week (banner_id, day, hour, selected) VALUES (?, WEEKDAY(NOW()), HOUR(NOW()), ?),"
				+ " (?, WEEKDAY(NOW() + INTERVAL 1 HOUR), HOUR(NOW() + INTERVAL 1 HOUR), ?)", 5, 1, 5, 1);
		startHost();
	}

	@Test
	public void bannerGoesToClientsEveryMinute() throws Exception {
		// room 61 shows the banners of room 60
		ChatClient client = connect("61", user(62, "Ann", "user", "online", 61));
		connect("61", user(63, "Bob", "user", "online", 61));
		Map<?, ?> banner = (Map<?, ?>) client.await("advertisement", 70)[0];
		assertEquals("{backgroundColor=#ffffff, btype=2, gender=f, groups=all, id=5, path=sale.png, place=3, text=Sale,"
				+ " textColor=#000000, url=shop.html}", new TreeMap<Object, Object>(banner).toString());
		// one impression for each of the two clients
		until(10, () -> Integer.valueOf(8).equals(value("SELECT impressions FROM ads_baners WHERE id = ?", 5)));
	}
}
