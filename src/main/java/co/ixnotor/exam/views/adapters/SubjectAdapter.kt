/*
 * Shows one row per Subject in a RecyclerView, with an icon, a background color and a title, and
 * reports a tapped row's Subject through itemClick. onCreateViewHolder inflates a row and hands it
 * the callback, and onBindViewHolder passes the subject at each position to the holder's
 * bindSubject. Because the holder is an inner class, it calls the adapter's toEnglishSubjectName
 * and loadDrawable to turn the trimmed subject name into a drawable resource name. setSubjects
 * replaces the list and redraws every row.
 */
package co.ixnotor.exam.views.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import co.ixnotor.exam.R
import co.ixnotor.exam.model.Subject
import co.ixnotor.exam.util.inflateView
import kotlinx.android.extensions.LayoutContainer

class SubjectAdapter(
        private var subjects: List<Subject>?,
        private val mContext: Context,
        private val itemClick: (Subject) -> Unit) : RecyclerView.Adapter<SubjectAdapter.SubjectViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectViewHolder {
        val view = parent.inflateView(R.layout.subject_list_item)
        return SubjectViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: SubjectViewHolder, position: Int) {
        // RecyclerView binds only positions below getItemCount, which is 0 while subjects is null,
        // so the non-null assertion holds once rows exist.
        holder.bindSubject(subjects!![position])
    }

    /**
     * A null list counts as empty, so no row is bound before setSubjects is called.
     */
    override fun getItemCount(): Int = subjects?.size ?: 0

    fun setSubjects(subjectList: List<Subject>) {
        this.subjects = subjectList
        // Rebinds every visible row, since no per-item change is reported.
        notifyDataSetChanged()
    }

    // Maps a localized subject name to the English name used for its drawable.
    private fun toEnglishSubjectName(name: String): String {
        // Any name not matched below is returned unchanged.
        var subjectName: String = name
        when (subjectName) {
            "\u0632\u06cc\u0646\u062f\u06d5\u0632\u0627\u0646\u06cc" -> subjectName = "Biology"
            "\u06a9\u06cc\u0645\u06cc\u0627" -> subjectName = "Chemical"
            "\u06a9\u0648\u0631\u062f\u06cc" -> subjectName = "Kurdish"
            "\u0645\u06ce\u0698\u0648\u0648" -> subjectName = "History"
            "\u0641\u06cc\u0632\u06cc\u0627" -> subjectName = "Physic"
            "\u0626\u0627\u06cc\u06cc\u0646" -> subjectName = "Religion"
            "\u0626\u06cc\u0646\u06af\u0644\u06cc\u0632\u06cc" -> subjectName = "English"
            "\u062c\u0648\u06af\u0631\u0627\u0641\u06cc\u0627" -> subjectName = "Geography"
            "\u0626\u0627\u0628\u0648\u0648\u0631\u06cc" -> subjectName = "Economy"
            "\u0639\u0631\u0628\u06cc" -> subjectName = "Arabic"
            "\u0628\u06cc\u0631\u06a9\u0627\u0631\u06cc" -> subjectName = "Math"
        }
        return subjectName
    }


    fun loadDrawable(name: String): Drawable {
        // Resolves the drawable by name at run time; getIdentifier returns 0 when no drawable has
        // that name.
        val id = mContext.resources.getIdentifier(name, "drawable", mContext.packageName)
        return ContextCompat.getDrawable(mContext, id)!!
    }

    inner class SubjectViewHolder(
            override val containerView: View,
            private val itemClick: (Subject) -> Unit

    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindSubject(subject: Subject) {

            // Trimmed so surrounding whitespace does not stop a name from matching the table.
            val subName: String = toEnglishSubjectName(subject.subjectName!!.trim())

            // The resource name is lowercased, so "Biology" looks up a drawable named biology.
            containerView.findViewById<ImageView>(R.id.subjectImage)
                    .setImageDrawable(loadDrawable(subName.toLowerCase()))

            // parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
            // anything else.
            containerView.findViewById<ImageView>(R.id.subjectImage).setBackgroundColor(Color.parseColor(subject.subjectColor))
            // The title shows the name as stored, without trimming.
            containerView.findViewById<TextView>(R.id.subjectTitle).text = subject.subjectName

            // Set on every bind, so a recycled view reports the subject it currently shows.
            itemView.setOnClickListener {
                itemClick(subject)
            }
        }
    }
}
