CREATE TABLE tips (_id INTEGER PRIMARY KEY, content TEXT);
INSERT INTO tips (_id, content) VALUES (1, 'Tap an ad account to see its <b>campaign groups</b>, then tap a group to see its ad sets and their ads.');
INSERT INTO tips (_id, content) VALUES (2, 'Pull a list down from its top, or press <b>Refresh</b>, to load the latest numbers.');
INSERT INTO tips (_id, content) VALUES (3, 'Type part of a name in the search field to keep only the matching rows.');
INSERT INTO tips (_id, content) VALUES (4, 'Tap an ad set to change its status, its daily or lifetime budget, or its bids.');
INSERT INTO tips (_id, content) VALUES (5, 'Set a PIN code from the menu, so that nobody else can change your ads while the phone is unlocked.');
INSERT INTO tips (_id, content) VALUES (6, 'News and help are on our website, http://www.promoapp.example');
