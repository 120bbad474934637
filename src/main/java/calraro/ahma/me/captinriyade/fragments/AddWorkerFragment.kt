package calraro.ahma.me.captinriyade.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.security.SecureRandom
import java.util.HashMap
import java.util.Random
import calraro.ahma.me.captinriyade.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 *
 */
class AddWorkerFragment : Fragment() {
	private var ref: DatabaseReference? = null
	var addUserBtn: Button? = null
	var nameField: EditText? = null
	var nameTxt: String? = null
	var key: String? = null
	var weightField: EditText? = null
	var weightTxt: String? = null
	var theUserKey: String? = null
	var userExcerKey: String? = null
	var selectedDay: Int? = null
	var userID: String? = null
	var code : String? = null
	var ran : Random? = null
	var vieww : View? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
		}
	}

	/**
	 * Builds the add-worker form. The button writes one new record under "users" with a six-digit
	 * userID and five permission flags.
	 */
	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflate the layout for this fragment

		var view = inflater.inflate(R.layout.fragment_add_worker, container, false)


		var database: FirebaseDatabase = FirebaseDatabase.getInstance()
		ref = database.getReference()

		// If "userID" is absent, the string template below turns the null into the text "null", so
		// createdBy becomes "null-worker".
		val sharedPreference: SharedPreferences =  activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		val userType: String? = sharedPreference.getString("userType", null)
		val userName: String? = sharedPreference.getString("userName", null)
		userID = sharedPreference.getString("userID", null)



		nameField = view.findViewById(R.id.add_worker_name_field)

		addUserBtn = view.findViewById(R.id.add_worker_btn)

		var customerCBx: CheckBox? = view?.findViewById(R.id.customer)
		var adsCBx: CheckBox? = view?.findViewById(R.id.ads)
		var chatCBx: CheckBox? = view?.findViewById(R.id.chat)
		var excerCBx: CheckBox? = view?.findViewById(R.id.excer)
		var foodCBx: CheckBox? = view?.findViewById(R.id.food)


		addUserBtn!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {

				nameTxt = nameField!!.text.toString()


				// Only an exactly empty name is rejected; a name of spaces passes.
				if (nameTxt != "") {


					println("oustide name and weight: === " + nameTxt + " == " + weightTxt)

					var userRef = ref!!.child("users")


					// push().key only makes a new unique child key on the client; nothing is
					// written until updateChildren.
					key = userRef.push().key;

					println("the key : === " + key)

					// This six-digit code is separate from the push key and is shown to the admin
					// after saving. The record is written once the code is found free.
					checkID { theUserKey = it

						var dataMap = HashMap<String, Any>()
						dataMap.put("name", nameTxt.toString())
						
						dataMap.put("userType", "worker")
						dataMap.put("createdBy", userID + "-" + "worker")
						dataMap.put("userID", theUserKey.toString())
					// Every flag is written as an explicit true or false, so an unchecked box
					// stores false rather than leaving the field out.
					if(customerCBx!!.isChecked){
						dataMap.put("customers", true)
					}else{
						dataMap.put("customers", false)
					}

					if(adsCBx!!.isChecked){
						dataMap.put("ads", true)
					}else{
						dataMap.put("ads", false)
					}
					if(chatCBx!!.isChecked){
						dataMap.put("chat", true)
					}else{
						dataMap.put("chat", false)
					}

					if(excerCBx!!.isChecked){
						dataMap.put("excer", true)
					}else{
						dataMap.put("excer", false)
					}

					if(foodCBx!!.isChecked){
						dataMap.put("food", true)
					}else{
						dataMap.put("food", false)
					}

						// The dialog opens only on a successful write while the form is still
						// added; a failed write shows nothing and the form stays open.
						ref!!.child("users").child(key!!).updateChildren(dataMap)
							.addOnCompleteListener { task ->


								if (task.isSuccessful && isAdded) {
									onCreateDialogSingleChoice().show()
								}



							}
					}

				}
			}
		})



		return view;
	}
	/**
	 * Draws a random six-digit code to use as the new worker's userID, and hands it to onFree once
	 * no user holds it.
	 */
	fun checkID(onFree: (String) -> Unit) {

		ran = SecureRandom()

		// nextInt(900000) gives 0 to 899999, and adding 100000 makes that 100000 to 999999, so the
		// result always has six digits (0 becomes 100000).
		val randomNum = ran!!.nextInt(900000)+100000


		code = randomNum.toString()

		println(code)

		ref!!.child("users").orderByChild("userID").equalTo(code).addListenerForSingleValueEvent(object : ValueEventListener{
			override fun onDataChange(dataSnapshot: DataSnapshot) {



				if(dataSnapshot.exists() ){

					// taken: draw another code and check it too
					checkID(onFree)

				}else{

					println("user already exsist.")
					onFree(code!!)


				}



			}

			override fun onCancelled(databaseError: DatabaseError) {


			}


		})


	}

	/**
	 * Callback for interactions with this fragment.
	 */
	interface OnFragmentInteractionListener {
		fun onFragmentInteraction(uri: Uri)
	}

	companion object {
		/**
		 * Creates a new [AddWorkerFragment] with empty arguments.
		 */
		fun newInstance(param1: String, param2: String) =
			AddWorkerFragment().apply {
				arguments = Bundle().apply {
				}
			}
	}

	fun onCreateDialogSingleChoice(): Dialog {
		// Use the Builder class for convenient dialog construction
		val builder : AlertDialog.Builder = AlertDialog.Builder(context)
		// The message shows the generated code, which is stored as the record's userID.
		var msgg = "رمز المستخدم: " + theUserKey
		return builder
			.setTitle("تم الاضافة بنجاح")
			.setMessage(msgg)
			.setPositiveButton("تم",
				DialogInterface.OnClickListener { dialog, id ->
					Log.d("appdebug", "id in dialog days on ok clikc: " + selectedDay + ", " + theUserKey);
					dialog.cancel()
					// Pressing OK closes the dialog and pops the back stack, which leaves the
					// add-worker screen.
					fragmentManager!!.popBackStack()
				})

			.create()

	}
}
