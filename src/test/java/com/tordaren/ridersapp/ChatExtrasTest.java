/*
 * Runs one Robolectric walk through the screens around a chat, using the shared fixture and
 * helpers of ChatListTest and ChatConversationTest. Alice joins the chat group, sends Bob a photo
 * through the UploadImage path, and then moves from the photo bubble to ViewChatImage, from the
 * chat menu to contact info, on to the shared-media grid and the full-screen viewer, and finally
 * to the chat list's avatar. Each next screen comes from taking the Intent that the current screen
 * started off the shadow queue and passing it to AppHost.launch, so the order of clicks and queue
 * reads matters.
 */
package com.tordaren.ridersapp;

import static com.tordaren.ridersapp.ChatConversationTest.chatWithBob;
import static com.tordaren.ridersapp.ChatConversationTest.file;
import static com.tordaren.ridersapp.ChatConversationTest.menu;
import static com.tordaren.ridersapp.ChatListTest.BOB;
import static com.tordaren.ridersapp.ChatListTest.count;
import static com.tordaren.ridersapp.ChatListTest.joinChatGroup;
import static com.tordaren.ridersapp.ChatListTest.row;
import static com.tordaren.ridersapp.ChatListTest.server;
import static com.tordaren.ridersapp.ChatListTest.startAsAlice;
import static com.tordaren.ridersapp.ChatListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ChatUserInformation, MediaSharedinChat, ShowProfileImage and ViewChatImage. */
@RunWith(RobolectricTestRunner.class)
public class ChatExtrasTest {
    @After
    public void tearDown() {
        // Stops the app host and its server after each test, so the static fixture set by
        // startAsAlice does not carry into the next test.
        AppHost.stop();
    }

    @Test
    public void contactInfoSharedPhotosAndImageViewers() throws Exception {
        startAsAlice();
        // The group gives Bob and Alice a common group, "Riders Club", which contact info is
        // expected to list later.
        joinChatGroup("club.jpg");
        // a photo in the chat with Bob, sent as UploadImage hands it back
        File photo = file("photo_1.jpg");
        // Opening DetailedChats as if UploadImage had returned, with an image path and an empty
        // caption, makes the chat send that photo.
        Activity chat = AppHost.launch(chatWithBob("UploadImage").putExtra("keyImagePath", photo.getPath()).putExtra("keyImageText", ""));
        // Exactly one server chat, the photo, must exist before the bubble is read; the wait polls
        // for up to 20 seconds.
        assertTrue(AppHost.until(() -> server.chats.size() == 1, 20000));

        // the photo bubble opens ViewChatImage
        RecyclerView messages = chat.findViewById(R.id.detailed_chats_messages_recyclerView);
        // The first child of the message list is the photo just sent, because the chat holds no
        // other message.
        messages.getChildAt(0).findViewById(R.id.detailed_chats_message_bubble_layout).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(photo.getPath(), viewer.getStringExtra("media_path"));
        // Waiting for "Bob" checks that the viewer shows the other person's name, not just that it
        // opened.
        waitFor(AppHost.launch(viewer), "Bob");

        // contact info: name, phone, photos, common groups, notifications switch
        Activity info = AppHost.launch(menu(chat, "Contact info"));
        // Every listed text must appear together, including the counts "1" and "(1)" and the
        // switch label "On".
        waitFor(info, "Bob", BOB, "1", "(1)", "Riders Club", "On");
        Switch notifications = info.findViewById(R.id.notifications_switch);
        notifications.performClick();
        assertFalse(notifications.isChecked());
        waitFor(info, "Off");
        // The toggle must also be saved: the local updates row for chat-ab now has
        // msg_notifications = 0.
        assertEquals(1, count("SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = 'chat-ab' AND msg_notifications = 0;"));

        // the chat's photos, and one of them full screen
        info.findViewById(R.id.photos_in_chat_linearLayout).performClick();
        Activity media = AppHost.launch(shadowOf(info).getNextStartedActivity());
        // With one shared photo, the "empty" text is hidden and the grid holds exactly one item.
        assertEquals(View.GONE, media.findViewById(R.id.media_shared_empty_textView).getVisibility());
        RecyclerView grid = media.findViewById(R.id.media_shared_recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.getChildAt(0).findViewById(R.id.media_shared_item_imageView).performClick();
        Intent full = shadowOf(media).getNextStartedActivity();
        assertEquals(ShowProfileImage.class.getName(), full.getComponent().getClassName());
        assertEquals(photo.getPath(), full.getStringExtra("keyImagePath"));
        // isFinishing being false means the viewer accepted the extras it was given and stayed
        // open.
        assertFalse(AppHost.launch(full).isFinishing());

        // the chat list's avatar opens ShowProfileImage too
        chat.onBackPressed();
        // Pressing back in the chat starts a new screen; that Intent is launched to get the chat
        // list.
        Activity list = AppHost.launch(shadowOf(chat).getNextStartedActivity());
        waitFor(list, "Bob");
        row(list, "Bob").findViewById(R.id.chatOverView_img).performClick();
        Intent avatar = shadowOf(list).getNextStartedActivity();
        // Both extras are checked in one string: the caller must be ChatFragment and the title
        // must be Bob.
        assertEquals("ChatFragment|Bob", avatar.getStringExtra("callingActivity") + "|" + avatar.getStringExtra("KeyActivityTitleName"));
        assertFalse(AppHost.launch(avatar).isFinishing());
    }
}
