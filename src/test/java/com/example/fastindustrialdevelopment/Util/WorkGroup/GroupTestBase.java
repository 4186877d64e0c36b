package com.example.fastindustrialdevelopment.Util.WorkGroup;

import static com.example.fastindustrialdevelopment.Util.WorkGroup.GroupAppDriver.closeGroups;
import static com.example.fastindustrialdevelopment.Util.WorkGroup.GroupAppDriver.freshStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** What the group test classes share: a fresh sign-in state, a Storage folder of their own, open groups closed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GroupPictureShadow.class)
public abstract class GroupTestBase {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void signedOut() throws Exception {
        freshStart(storage.getRoot());
    }

    @After
    public void closeChats() {
        closeGroups();
    }

    File remote(String path) {
        return new File(storage.getRoot(), path);
    }
}
