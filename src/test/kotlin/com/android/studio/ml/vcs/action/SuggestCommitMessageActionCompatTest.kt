/*
 * Checks that getVcsProjectLogData returns the head ref and root of a project with .git/HEAD, and
 * null for a project without git.
 */
package com.android.studio.ml.vcs.action

import com.android.studio.ml.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SuggestCommitMessageActionCompatTest {
  @Test
  fun `a git project's log data comes once the log is ready, and a project without git has none`() = runBlocking {
    val git = TestHost.project(".git/HEAD" to "ref: refs/heads/main\n")
    val data = getVcsProjectLogData(git)!!
    assertEquals("refs/heads/main", data.head)
    assertEquals(git.basePath, data.root.path)
    assertNull(getVcsProjectLogData(TestHost.project()))
  }
}
