// Stand-in for the host IDE (IntelliJ Platform): its main window. Starts the model server, loads plugin.xml, opens a folder.
package com.intellij.ide

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.instantiate
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.psi.PsiManager
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.*
import javax.swing.border.TitledBorder
import kotlin.io.path.name
import modelserver.ModelServer

object StandInIde {
  @JvmStatic fun main(args: Array<String>) {
    val dir = args.singleOrNull() ?: error("Usage: StandInIde PROJECT_FOLDER")
    if (System.getProperty("studiobot.devmode.endpoint") == null) System.setProperty("studiobot.devmode.endpoint", ModelServer.start().url)
    val project = ProjectManager.getInstance().loadAndOpenProject(dir) ?: error("$dir is not a folder")
    SwingUtilities.invokeLater { MainWindow(project).isVisible = true }
  }
}

private class MainWindow(val project: Project) : JFrame("${project.name} - Stand-in IDE") {
  private val base = Path.of(project.basePath!!)
  private val editors = FileEditorManager.getInstance(project)
  private val files = DefaultListModel<String>()
  private val tabs = JTabbedPane()
  private val tabFiles = mutableListOf<VirtualFile>()
  private val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
  private val notes = DefaultListModel<Notification>()
  private val updaters = mutableListOf<() -> Unit>()

  init {
    defaultCloseOperation = EXIT_ON_CLOSE
    val list = JList(files)
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2) list.selectedValue?.let { LocalFileSystem.findFileByNioFile(base.resolve(it)) }?.let(::open)
      }
    })
    tabs.addChangeListener { tabFiles.getOrNull(tabs.selectedIndex)?.let { editors.openFile(it, true) } }
    project.messageBus.connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) = SwingUtilities.invokeLater { updaters.forEach { it() } }
    })
    for (id in ApplicationManager.getApplication().plugin.actions.keys) addActionButton(id)
    val windows = JTabbedPane()
    for (bean in ApplicationManager.getApplication().plugin.extensions["com.intellij.toolWindow"].orEmpty()) {
      // Every tool window factory runs here as soon as the window opens, and the single() call
      // below throws unless it added exactly one content; the IDE builds a tool window's content
      // only when it is first shown, and it shows several contents as tabs.
      val window = ToolWindow(bean.getValue("id"), project)
      (instantiate(bean.getValue("factoryClass"), null) as ToolWindowFactory).createToolWindowContent(project, window)
      val contents = window.contentManager.contents
      windows.addTab(window.id, contents.single().component)
    }
    val left = JScrollPane(list).apply { border = TitledBorder("Project"); preferredSize = Dimension(200, 0) }
    val centre = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, windows).apply { resizeWeight = 0.5 }
    add(buttons, BorderLayout.NORTH)
    add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, centre), BorderLayout.CENTER)
    // Double-clicking a notification runs its actions, e.g. Retry.
    val noteList = JList(notes)
    noteList.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // One double click runs every action of the notification at once, with an event whose data
        // context gives null for any key; the IDE offers each action as its own link and gives it
        // a real data context.
        if (e.clickCount == 2) noteList.selectedValue?.actions?.forEach { it.actionPerformed(AnActionEvent({ null }, project)) }
      }
    })
    add(JScrollPane(noteList).apply { border = TitledBorder("Notifications"); preferredSize = Dimension(0, 90) }, BorderLayout.SOUTH)
    refresh()
    // Like the IDE, actions are updated again from time to time, so a settings change shows without an editor event.
    Timer(1000) { refresh(); updaters.forEach { it() } }.start()
    setSize(1400, 900)
  }

  // The folder's files (not those in dot folders) and the notifications shown so far.
  private fun refresh() {
    val now = Files.walk(base).use { s ->
      s.filter { Files.isRegularFile(it) && base.relativize(it).toList().dropLast(1).none { p -> p.name.startsWith(".") } }
        .map { base.relativize(it).joinToString("/") }.sorted().toList()
    }
    if (now != files.elements().toList()) { files.clear(); files.addAll(now) }
    Notifications.shown.drop(notes.size()).forEach(notes::addElement)
  }

  private fun open(file: VirtualFile) {
    val fileEditors = editors.openFile(file, true)
    if (file in tabFiles) return tabs.setSelectedIndex(tabFiles.indexOf(file))
    val component = fileEditors.singleOrNull()?.getComponent() ?: JTabbedPane().apply { fileEditors.forEach { addTab(it.getName(), it.getComponent()) } }
    tabFiles += file
    tabs.addTab(file.name, component)
    tabs.setTabComponentAt(tabs.tabCount - 1, JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
      isOpaque = false
      add(JLabel(file.name))
      add(JButton("x").apply { margin = java.awt.Insets(0, 2, 0, 2); addActionListener { close(file) } })
    })
    tabs.selectedIndex = tabs.tabCount - 1
  }

  private fun close(file: VirtualFile) {
    val index = tabFiles.indexOf(file)
    tabFiles.removeAt(index)
    tabs.removeTabAt(index)
    editors.closeFile(file)
  }

  // Each click runs update() and, when it leaves the action enabled, actionPerformed().
  private fun addActionButton(id: String) {
    val action = ActionManager.getAction(id) ?: return
    val button = JButton(action.templatePresentation.text)
    fun update(): AnActionEvent {
      val file = editors.selectedFiles.firstOrNull()
      val data = mapOf<DataKey<*>, () -> Any?>(
        CommonDataKeys.VIRTUAL_FILE to { file },
        CommonDataKeys.PSI_FILE to { file?.let { PsiManager.getInstance(project).findFile(it) } },
        CommonDataKeys.EDITOR to { editors.selectedTextEditor },
      )
      val e = AnActionEvent({ data[it]?.invoke() }, project, Presentation(action.templatePresentation.text))
      action.update(e)
      button.text = e.presentation.text
      button.isEnabled = e.presentation.isEnabledAndVisible
      return e
    }
    updaters += { update() }
    button.addActionListener { update().takeIf { it.presentation.isEnabledAndVisible }?.let(action::actionPerformed) }
    update()
    buttons.add(button)
  }
}
