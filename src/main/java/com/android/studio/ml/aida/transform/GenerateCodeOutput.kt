package com.android.studio.ml.aida.transform

import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.Citation

/** A class for receiving the code generation output. */
sealed interface GenerateCodeOutput {
  /**
   * Shared by both variants so callers can read citations and metadata without checking whether a
   * file was created or transformed.
   */
  val citations: List<Citation>
  val metadata: SmlMetadata

  /** Used to create a new file. */
  data class GenerateResult(
    override val citations: List<Citation>,
    override val metadata: SmlMetadata,
    val generatedFile: ModifiedFile.NewFile,
  ) : GenerateCodeOutput

  /** Used to transform existing files. */
  data class TransformResult(
    override val citations: List<Citation>,
    override val metadata: SmlMetadata,
    val samplesList: List<ModifiedFile>,
  ) : GenerateCodeOutput
}
