package cz.jalmevel.cityguide.fragment

/** Who books: the form's prefilled name, e-mail and phone. */
data class Booking(val name: String, val email: String, val phone: String)
