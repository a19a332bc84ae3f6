// Stand-in for the host IDE (IntelliJ Platform): diff content.
package com.intellij.diff.contents

class DiffContent internal constructor(val text: String)
